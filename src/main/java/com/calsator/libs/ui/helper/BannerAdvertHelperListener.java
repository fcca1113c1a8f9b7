/*
 * Receives a banner's image URL on success, or a failure notice.
 */
package com.calsator.libs.ui.helper;

public interface BannerAdvertHelperListener {

    void onSuccess(String url);

    void onFail();
}
