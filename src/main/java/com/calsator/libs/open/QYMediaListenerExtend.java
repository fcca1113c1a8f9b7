package com.calsator.libs.open;

import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Adds per-view results, delivered only if the listener passed in implements this interface.
 * drawables comes in a WeakReference, so get() may return null.
 */
public interface QYMediaListenerExtend extends QYMediaListener {
    /**
     * 广告view加载成功，返回广告图片、尺寸、加载成功与失败的图片地址
     * @param drawables 召回的图片
     * @param actualSize 图片实际宽、高
     * @param loadedUrls 加载成功的图片地址
     * @param failedUrls 加载失败的图片地址
     */
    void onAdViewLoadSuccess(int creativeType, @Nullable WeakReference<List<Drawable>> drawables, int[] actualSize, @NonNull List<String> loadedUrls,@Nullable List<String> failedUrls);

    /**
     * 某广告view获取广告失败
     * @param actualSize 图片实际宽，高
     */
    void onAdViewLoadFailed(int creativeType, @Nullable Drawable drawable, int[] actualSize, @NonNull List<String> failedUrls);
}
