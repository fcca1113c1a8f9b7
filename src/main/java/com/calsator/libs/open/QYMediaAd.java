/*
 * Fetches a media placement and displays it through a MediaAdView placed into a caller's
 * container. loadAd requests a flash placement, stores the first FlashBean in mBean and reports
 * success or an ErrorCode to the QYMediaListener. showAd takes the container, inflates a new
 * MediaAdView against it and calls load, which hands mBean to the view with an inner listener. The
 * view enters the container only at onAdReady and is removed on onAdClose. The constructor also
 * inflates a view before any container exists, and showAd replaces that view.
 */
package com.calsator.libs.open;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.event.DialogCallbackEvent;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.sdks.PackageNameChecker;
import com.calsator.libs.util.ErrorCodeMapper;
import com.calsator.libs.widget.MediaAdView;

import java.util.List;

public class QYMediaAd {
    private Context context;
    private String id,key;
    private FlashBean mBean;
    private MediaAdView mediaAdView;
    /**
     * Sent with the placement request; 0 for both when the shorter constructor is used.
     */
    private int width,height;
    private ViewGroup viewGroup;
    private QYMediaListener listener;

    public QYMediaAd(Context context, String id,String key, QYMediaListener listener){
        this(context,id,key,listener,0,0);
    }

    /**
     * initView runs here while viewGroup is still null, so this first view is inflated without
     * parent layout params; showAd inflates again once the container is known.
     */
    public QYMediaAd(Context context, String id, String key, QYMediaListener listener, int width, int height){
        this.width = width;
        this.height = height;
        this.context = context;
        this.id = id;
        this.key = key;
        this.listener = listener;
        initView();
    }

    public void loadAd(){
        final ErrorCode error = PackageNameChecker.checkPackageName();
        if (error != null) {
            if (listener != null) {
                listener.onAdError(error.getCode(), error.getMessage());
            }
            return;
        }
        // Results land on the anonymous callback, which writes mBean on this object and keeps one
        // event object across its notifications.
        AdRequest.getInstance().requestFlashPlacement(this.id, this.key, this.width, this.height, new RequestCallback() {
            private DialogCallbackEvent eventBean;

            @Override
            public void onSuccess(int reqCode, String result) {
                String message = "无数据";
                List<FlashBean> list = FlashBean.parseJson(result);
                // A null or empty list, or a null first element, reports NO_DATA with the
                // ErrorCode's own message; elements after the first are never used.
                if (null == list || list.isEmpty()) {
                    notifyListener(2, message, ErrorCode.NO_DATA);
                    return;
                }

                mBean = list.get(0);
                if (mBean == null) {
                    notifyListener(2, message, ErrorCode.NO_DATA);
                    return;
                }

                notifyListener(1, null, null);
            }

            @Override
            public void onError(int reqCode, int code, String message) {
                // ErrorCodeMapper turns the request's raw code and message into the ErrorCode that
                // is reported.
                notifyListener(2, message, ErrorCodeMapper.toErrorCode(code, message));
            }

            // 1：成功，2：失败
            private void notifyListener(int status, String message, ErrorCode error) {
                // The error argument is only read for status 2, which is why the success path
                // passes null.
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

    public void showAd(ViewGroup adContainer){
        final ErrorCode error = PackageNameChecker.checkPackageName();
        // A failed check here ends the call without a listener callback, unlike in loadAd.
        if (error != null) {
            return;
        }
        this.viewGroup = adContainer;
        // viewGroup is assigned just before this, so this inflation uses the container for layout
        // params; each call makes a new MediaAdView.
        initView();
        load();
    }

    private void initView() {
        mediaAdView = (MediaAdView) LayoutInflater.from(context).inflate(R.layout.qys_media_ad, viewGroup, false);
    }

    private void load(){
        // Hands the view the mBean from the last successful loadAd; the container is only changed
        // from the callbacks below.
        mediaAdView.showAd(mBean, new QYMediaListener() {

            @Override
            public void onAdSuccess() {

            }

            @Override
            public void onAdReady() {
                // Clearing before adding leaves the new view as the container's only child.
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
                // Only the container is emptied; mediaAdView and mBean stay set.
                viewGroup.removeAllViews();
                if (listener != null) {
                    listener.onAdClose();
                }

            }
        });
    }
}
