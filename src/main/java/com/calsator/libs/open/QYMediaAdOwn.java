/*
 * Wraps a media placement that is bound to one container from construction and exposes the
 * inflated MediaAdViewOwn and its height. The constructor inflates the view once against the given
 * container. loadAd requests a flash placement, keeps the first FlashBean and passes it to the
 * view's getAdHeight before it reports success. showAd then hands the bean to the view together
 * with a QYMediaListenerExtend. Plain events reach any QYMediaListener, while the two image-load
 * callbacks reach only listeners that also implement QYMediaListenerExtend.
 */
package com.calsator.libs.open;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.event.DialogCallbackEvent;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.util.ErrorCodeMapper;
import com.calsator.libs.widget.MediaAdViewOwn;

import java.lang.ref.WeakReference;
import java.util.List;

public class QYMediaAdOwn {
    private Context context;
    private String id,key;
    private FlashBean mBean;
    private MediaAdViewOwn mediaAdView;
    private int width,height;
    private ViewGroup viewGroup;
    private QYMediaListener listener;

    /**
     * Returns the view inflated in the constructor, so it is available even before any ad is
     * loaded.
     */
    public MediaAdViewOwn getMediaAdViewOwn(){
        return mediaAdView;
    }

    public QYMediaAdOwn(Context context, ViewGroup viewGroup, String id, String key, QYMediaListener listener){
        this(context,viewGroup,id,key,listener,0,0);
    }

    /**
     * Because viewGroup is set before initView, the single inflation gets the container's layout
     * params; the view is not added to the container until onAdReady.
     */
    public QYMediaAdOwn(Context context, ViewGroup viewGroup, String id, String key, QYMediaListener listener, int width, int height){
        this.width = width;
        this.height = height;
        this.context = context;
        this.viewGroup = viewGroup;
        this.id = id;
        this.key = key;
        this.listener = listener;
        initView();
    }


    public void loadAd(){
        // The anonymous callback stores its result in mBean on this object and reuses one event
        // object across its notifications.
        AdRequest.getInstance().requestFlashPlacement(this.id, this.key, this.width, this.height, new RequestCallback() {
            private DialogCallbackEvent eventBean;

            @Override
            public void onSuccess(int reqCode, String result) {
                String message = "无数据";
                List<FlashBean> list = FlashBean.parseJson(result);
                if (null == list || list.isEmpty()) {
                    notifyListener(2, message, ErrorCode.NO_DATA);
                    return;
                }

                // Only element 0 of the parsed list is used; if it is null, NO_DATA is reported.
                mBean = list.get(0);
                if (mBean == null) {
                    notifyListener(2, message, ErrorCode.NO_DATA);
                    return;
                }

                // The bean reaches the view here, before onAdSuccess, and the return value is
                // discarded; getAdHeight below reads the view's getViewHeight instead.
                mediaAdView.getAdHeight(mBean);
                notifyListener(1, null, null);
            }

            @Override
            public void onError(int reqCode, int code, String message) {
                notifyListener(2, message, ErrorCodeMapper.toErrorCode(code, message));
            }

            // 1：成功，2：失败
            private void notifyListener(int status, String message, ErrorCode error) {
                // onAdError receives the ErrorCode's code and message, so any status-2 call needs
                // a non-null error, while status 1 passes null.
                if (listener == null) {
                    return;
                }

                if (eventBean == null) {
                    eventBean = new DialogCallbackEvent();
                }

                eventBean.setType(status);
                eventBean.setMessage(message);
                switch (status) {
                    case 1:
                        listener.onAdSuccess();
                        break;
                    case 2:
                        listener.onAdError(error.getCode(), error.getMessage());
                        break;
                    default:
                        break;
                }
            }
        });
    }

    /**
     * Takes no container; the one given to the constructor receives the view once it reports
     * ready.
     */
    public void showAd(){
        load();
    }

    /**
     * Reads the height from the view rather than from mBean, so the result reflects whatever state
     * the view holds at the time of the call.
     */
    public int getAdHeight(){
        return mediaAdView.getViewHeight();
    }

    private void initView() {
        mediaAdView = (MediaAdViewOwn) LayoutInflater.from(context).inflate(R.layout.qys_media_ad_own, viewGroup, false);
    }

    private void load(){
        mediaAdView.showAd(mBean, new QYMediaListenerExtend() {
            @Override
            public void onAdViewLoadSuccess(int creativeType, @NonNull WeakReference<List<Drawable>> drawables, int[] actualSize, @NonNull List<String> loadedUrls,@Nullable List<String> failedUrls) {
                // The instanceof test also excludes null, so a plain QYMediaListener never
                // receives these image-load reports.
                if (listener != null&&listener instanceof QYMediaListenerExtend){
                    ((QYMediaListenerExtend)listener).onAdViewLoadSuccess(creativeType,drawables,actualSize,loadedUrls,failedUrls);
                }
            }

            @Override
            public void onAdViewLoadFailed(int creativeType, @Nullable Drawable drawable, int[] actualSize, @NonNull List<String> failedUrls) {
                // Load failures are forwarded the same way; the single drawable may be null, per
                // its annotation.
                if (listener != null&&listener instanceof QYMediaListenerExtend){
                    ((QYMediaListenerExtend)listener).onAdViewLoadFailed(creativeType,drawable,actualSize,failedUrls);
                }
            }

            @Override
            public void onAdSuccess() {

            }

            @Override
            public void onAdReady() {
                // Clearing first leaves the ad view as the container's only child.
                viewGroup.removeAllViews();
                viewGroup.addView(mediaAdView);
                if (listener != null) {
                    listener.onAdReady();
                }
            }

            @Override
            public void onAdError(int code, String message) {
                if (listener != null) {
                    listener.onAdError(code, message);
                }
            }

            @Override
            public void onAdClick() {
                if (listener != null) {
                    listener.onAdClick();
                }
            }

            @Override
            public void onAdClose() {
                // Close empties the container but keeps mediaAdView, so getAdHeight and
                // getMediaAdViewOwn still return that view.
                viewGroup.removeAllViews();
                if (listener != null) {
                    listener.onAdClose();
                }

            }
        });
    }
}
