/*
 * Parses the SDK init JSON into a package name plus a list of per-channel items, each holding its
 * appId and a list of ad-slot entries (type, ids, weight, key). parse builds the whole tree in one
 * pass and returns null if anything throws, so callers get either a complete bean or none.
 */
package com.calsator.libs.sdks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkInitBean implements Serializable {
    private String packageName;
    private List<SdkInitItemBean> items;

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setItems(List<SdkInitItemBean> items) {
        this.items = items;
    }

    /**
     * Missing fields take the org.json defaults: empty string for text, 0 for type and NaN for
     * weight. Without a non-empty "configs" array, items stays null rather than empty, and an
     * item's infos likewise stays null when "info" is absent or empty.
     */
    public static SdkInitBean parse(String json) {
        try {
            SdkInitBean sdkBean = new SdkInitBean();
            JSONObject jsonObject = new JSONObject(json);
            sdkBean.setPackageName(jsonObject.optString("packageName"));
            JSONArray configs = jsonObject.optJSONArray("configs");
            if (configs == null || configs.length() < 1) {
                return sdkBean;
            }
            List<SdkInitItemBean> items = new ArrayList<>();
            SdkInitItemBean bean;
            JSONObject config;
            JSONArray infos;
            for (int i = 0; i < configs.length(); i++) {
                bean = new SdkInitItemBean();
                // getJSONObject throws when an entry is not an object, which sends the whole parse
                // to the catch and discards every item already read.
                config = configs.getJSONObject(i);
                bean.channelName = config.optString("channelName");
                bean.appId = config.optString("appId");
                infos = config.optJSONArray("info");
                if (infos != null && infos.length() > 0) {
                    JSONObject info;
                    List<SdkInitItemInfoBean> infoBeans = new ArrayList<>();
                    SdkInitItemInfoBean itemInfoBean;
                    for (int j = 0; j < infos.length(); j++) {
                        info = infos.getJSONObject(j);
                        itemInfoBean = new SdkInitItemInfoBean();
                        itemInfoBean.type = info.optInt("type");
                        itemInfoBean.adId = info.optString("adId");
                        itemInfoBean.qysId = info.optString("qysId");
                        itemInfoBean.weight = info.optDouble("weight");
                        itemInfoBean.id = info.optString("id");
                        itemInfoBean.key = info.optString("key");
                        infoBeans.add(itemInfoBean);
                    }
                    bean.infos = infoBeans;
                }
                items.add(bean);
            }
            sdkBean.setItems(items);
            return sdkBean;
        } catch (Exception e) {
            return null;
        }
    }
}
