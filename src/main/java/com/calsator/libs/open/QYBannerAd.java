/*
 * Fetches a banner placement and later shows it in a container the caller supplies. loadAd asks
 * AdRequest for a flash placement sized by width and height, keeps the first parsed FlashBean in
 * mBean and reports success or an ErrorCode to the QYBannerListener. showAd then inflates a
 * BannerAdView against the container and calls load, which hands the view mBean, isShowClose and
 * an inner listener. That inner listener puts the view into the container only on onAdReady,
 * empties the container on onAdClose and forwards each event to the caller, so mBean holds an ad
 * only if loadAd succeeded before showAd. loadAd, showAd and load each start with
 * PackageNameChecker.checkPackageName and stop on a non-null ErrorCode.
 */
package com.calsator.libs.open;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.sdks.PackageNameChecker;
import com.calsator.libs.util.ErrorCodeMapper;
import com.calsator.libs.event.DialogCallbackEvent;
import com.calsator.libs.widget.BannerAdView;

import java.util.List;

public class QYBannerAd {

    /**
     * id and key identify the placement for AdRequest.
     */
    private String id, key;
    private Context context;
    private boolean isShowClose;
    /**
     * Both are sent with the placement request and stay 0 when one of the shorter constructors is
     * used.
     */
    private int width, height;
    private FlashBean mBean;
    private BannerAdView mAdView;
    private ViewGroup viewGroup;
    private QYBannerListener listener;

    /**
     * Shows the close control and requests with width and height 0.
     */
    public QYBannerAd(Context context, String id, String key, QYBannerListener listener){
        this(context, id,key,listener,true,0,0);
    }

    public QYBannerAd(Context context, String id, String key, QYBannerListener listener, boolean isShowClose){
        this(context, id,key,listener,isShowClose,0,0);
    }

    public QYBannerAd(Context context, String id, String key, QYBannerListener listener, boolean isShowClose, int width, int height){
        this.width = width;
        this.height = height;
        this.context = context;
        this.id = id;
        this.key = key;
        this.listener = listener;
        this.isShowClose = isShowClose;
    }

    /**
     * Inflates with viewGroup as parent so the view gets layout params from the container.
     * attachToRoot is false, so the view is only added later, in onAdReady.
     */
    private void initView() {
        mAdView = (BannerAdView) LayoutInflater.from(context).inflate(R.layout.qys_banner_ad, viewGroup, false);
    }

    public void loadAd() {
        final ErrorCode error = PackageNameChecker.checkPackageName();
        if (error != null) {
            if (listener != null) {
                listener.onAdError(error.getCode(), error.getMessage());
            }
            return;
        }
        // The callback is an anonymous class, so it writes mBean on this QYBannerAd and reuses one
        // DialogCallbackEvent across its notifications.
        AdRequest.getInstance().requestFlashPlacement(this.id, this.key, this.width, this.height, new RequestCallback() {
            private DialogCallbackEvent eventBean;

            @Override
            public void onSuccess(int reqCode, String result) {
                String message ="无数据";
                List<FlashBean> list = FlashBean.parseJson(result);
                // A null list, an empty list and a null first element all end in
                // ErrorCode.NO_DATA. Only element 0 is kept, so any further placements in the
                // response are ignored.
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
                // Request failures get their ErrorCode from ErrorCodeMapper, built from the raw
                // code and message.
                notifyListener(2, message, ErrorCodeMapper.toErrorCode(code, message));
            }

            // 1：成功，2：失败
            private void notifyListener(int status, String message, ErrorCode error) {
                // With no listener, nothing is recorded either. The message argument only lands on
                // the event object, while onAdError receives the ErrorCode's own code and message.
                // So error must be non-null for status 2, and status 1 can pass null.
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
        // A failed check here ends the call without telling the listener.
        if (error != null) {
            return;
        }
        // viewGroup must be set before initView so inflation uses the container for layout params.
        // Each showAd inflates a fresh BannerAdView and replaces mAdView.
        this.viewGroup = adContainer;
        initView();
        load();
    }

    private void load() {
        final ErrorCode error = PackageNameChecker.checkPackageName();
        if (error != null) {
            if (listener != null) {
                listener.onAdError(error.getCode(), error.getMessage());
            }
            return;
        }
        mAdView.showAd(mBean, isShowClose, new QYBannerListener() {

            @Override
            public void onAdSuccess() {

            }

            @Override
            public void onAdReady() {
                // Clearing first leaves this view as the container's only child, so a repeated
                // showAd swaps the banner rather than stacking it.
                viewGroup.removeAllViews();
                viewGroup.addView(mAdView);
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
                // Closing only empties the container; mBean stays set, so showAd can display the
                // same placement again without another loadAd.
                viewGroup.removeAllViews();
                if (listener != null) {
                    listener.onAdClose();
                }

            }
        });
    }
}
