/*
 * Serializable channel entry: a name, an app id and its list of ad-slot entries.
 */
package com.calsator.libs.sdks;

import java.io.Serializable;
import java.util.List;

/**
 * 配置中的一个渠道（configs数组的一项）
 */
public class SdkInitItemBean implements Serializable {

    public String channelName;
    public String appId;
    public List<SdkInitItemInfoBean> infos;
}
