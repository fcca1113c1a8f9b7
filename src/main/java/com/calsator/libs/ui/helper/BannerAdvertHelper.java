/*
 * Requests a single banner ad for a placement, hands its image URL to a
 * BannerAdvertHelperListener, and handles the later click. load records the listener, attaches the
 * touch listener and starts the request. The result arrives through onSuccess or onError; a usable
 * result stores the first FlashBean and creates its report event. clickAdvert and the touch
 * listener both depend on that stored bean, so they do nothing until a request has succeeded.
 */
package com.calsator.libs.ui.helper;

import android.app.Application;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.calsator.libs.QYSdk;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.BannerService;
import com.calsator.libs.util.AdJumper;
import com.calsator.libs.util.StringUtils;

import java.io.Serializable;
import java.util.List;

public class BannerAdvertHelper implements RequestCallback, Serializable {

    private BannerAdvertHelperListener mListener;
    private FlashBean mBean;
    private FlashReportEvent mReportEvent;

    public void load(String key, String placeId, ImageView imageView, BannerAdvertHelperListener listener) {
        mListener = listener;
        reportTouchListener(imageView);
        // Width and height of 0 are passed when no size is given.
        AdRequest.getInstance().requestFlashPlacement(placeId, key, 0, 0, this);
    }

    public void load(String key, String placeId, ImageView imageView, BannerAdvertHelperListener listener, int width, int height) {
        mListener = listener;
        reportTouchListener(imageView);
        AdRequest.getInstance().requestFlashPlacement(placeId, key, width, height, this);
    }

    /**
     * Ignored until onSuccess has stored a bean and a report event. The click is always reported
     * before any jump. When AdJumper.openDeepLink returns true, the ad is also opened by UI type
     * with BannerService, and a deeplink failure is reported if a deep link was set; when it
     * returns false, a deeplink success is reported.
     */
    public void clickAdvert() {
        if (mBean == null || mReportEvent == null) return;
        Application context = QYSdk.getAppContext();
        mReportEvent.reportClick(mBean);
        if (AdJumper.openDeepLink(context, mBean.deepLink)) {
            AdJumper.openAdByUiType(context, mBean, mReportEvent, BannerService.class);
            if (!StringUtils.isEmpty(mBean.deepLink)) {
                mReportEvent.reportDeeplinkFail(mBean);
            }
        } else {
            mReportEvent.reportDeeplinkSuccess(mBean);
        }
    }

    @Override
    public void onSuccess(int reqCode, String data) {
        // Only the first bean is used; an empty list, a null first entry or one without imgUrl all
        // end in onFail.
        List<FlashBean> flashBeans = FlashBean.parseJson(data);
        if (flashBeans == null || flashBeans.isEmpty()) {
            onFail();
            return;
        }
        mBean = flashBeans.get(0);
        if (mBean == null || TextUtils.isEmpty(mBean.imgUrl)) {
            onFail();
        } else {
            // The report event is built from the type just set, and the show is reported before
            // the listener receives the image URL.
            mBean.advertType = 2;
            mReportEvent = new FlashReportEvent(mBean.advertType);
            mReportEvent.reportShow(mBean);
            onSuccess(mBean.imgUrl);
        }
    }

    @Override
    public void onError(int reqCode, int errorCode, String errorMsg) {
        onFail();
    }


    private void onSuccess(String imgUrl) {
        if (mListener != null) {
            mListener.onSuccess(imgUrl);
        }
    }

    private void onFail() {
        if (mListener != null) {
            mListener.onFail();
        }
    }

    /**
     * Records touch-down and touch-up coordinates on the bean for reporting; touches before a bean
     * arrives are ignored, and returning false leaves the view's own click handling intact.
     */
    public void reportTouchListener(View view) {
        if (view == null) return;
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (mBean != null) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            mBean.setCoordinateXY(event, true);
                            break;
                        case MotionEvent.ACTION_UP:
                            mBean.setCoordinateXY(event, false);
                            break;
                    }
                }
                return false;
            }
        });
    }
}
