/*
 * Serializable ad-slot entry with a type, several ids, a key and a double weight.
 */
package com.calsator.libs.sdks;

import java.io.Serializable;

/**
 * 渠道下的一个广告位（info数组的一项）
 */
public class SdkInitItemInfoBean implements Serializable {

    public int type;
    public String adId;
    public String qysId;
    public double weight;
    public String id;
    public String key;
}
