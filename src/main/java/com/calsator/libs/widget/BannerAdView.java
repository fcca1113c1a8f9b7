/*
 * Shows one FlashBean as a banner image inside this layout and turns taps into reporting and
 * navigation. showAd must run first: it marks the bean with advert type 2, creates the
 * FlashReportEvent, notifies onAdReady, reports the show and loads the image with Glide; until
 * then taps return early. A tap on the image replaces macros in the landing and download URLs,
 * then either hands the ad to BannerService through AdJumper when FlashHelper accepts the bean, or
 * tries the deep link path. Touch coordinates are written onto the bean during dispatch, before
 * click handling runs.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.helper.FlashHelper;
import com.calsator.libs.open.QYBannerListener;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.ReportMacros;
import com.calsator.libs.service.BannerService;
import com.calsator.libs.util.AdJumper;
import com.calsator.libs.util.StringUtils;

/**
 * 横幅广告
 * 由qys_banner_ad布局加载，包含图片iv_pic和关闭按钮iv_close
 */
public class BannerAdView extends FrameLayout implements View.OnClickListener {
    /**
     * Context the view was created with, passed to AdJumper for starting the service or opening a
     * link.
     */
    private Context mContext;
    private FlashBean mBean;
    /**
     * Created in showAd; stays null until then, which makes the tap handlers return early.
     */
    private FlashReportEvent mReportEvent;
    private QYBannerListener mListener;

    public BannerAdView(Context context) {
        super(context);
        this.mContext = context;
    }

    public BannerAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
    }

    public BannerAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.mContext = context;
    }

    /**
     * 填充广告数据
     *
     * @param bean        广告数据
     * @param isShowClose 是否显示关闭按钮
     * @param listener    广告监听接口
     */
    public void showAd(FlashBean bean, boolean isShowClose, QYBannerListener listener) {
        this.mListener = listener;
        this.mBean = bean;
        // A null bean reports NO_DATA to the listener and leaves the views untouched; later taps
        // then return early because mBean is null.
        if (mBean == null) {
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }
        // 横幅广告类型
        mBean.advertType = 2;
        // The report event is created after the type is set, so it carries the banner type.
        mReportEvent = new FlashReportEvent(mBean.advertType);

        // onAdReady and the show report happen before the views are bound and the image loads, so
        // a failed image load still counts as shown.
        onReadyListener();
        mReportEvent.reportShow(mBean);// 展示上报

        // These views must already be children of this layout; otherwise findViewById returns null
        // and the listener setup below throws.
        ImageView ivPic = findViewById(R.id.iv_pic);
        ImageButton ivClose = findViewById(R.id.iv_close);
        ivPic.setOnClickListener(this);
        ivClose.setOnClickListener(this);
        ivClose.setVisibility(isShowClose ? View.VISIBLE : View.GONE);

        // getImageUrl can return null when the bean has no image URL at all.
        Glide.with(this).load(getImageUrl()).into(ivPic);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_pic) {
            bnBusiness();
        } else if (id == R.id.iv_close) {
            onCloseListener();
        }
    }

    private void bnBusiness() {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        // 处理动态宏定义 - 落地页和下载地址
        mBean.ldp = ReportMacros.replaceFlashMacros(mBean.ldp, mBean);
        mBean.downUrl = ReportMacros.replaceFlashMacros(mBean.downUrl, mBean);
        // onAdClick fires before either branch, so the host hears every tap even if opening the ad
        // later fails.
        onClickListener();
        // Either branch reports exactly one click: here before starting BannerService, otherwise
        // inside bnAdvert.
        if (FlashHelper.isFlashValid(mBean)) {
            mReportEvent.reportClick(mBean);
            AdJumper.startAdService(mContext, mBean, mReportEvent, BannerService.class);
        } else {
            bnAdvert();
        }
    }

    /**
     * 广告点击逻辑
     */
    private void bnAdvert() {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        mReportEvent.reportClick(mBean);
        // When openDeepLink returns true the ad opens by its UI type through BannerService, and a
        // deep-link failure is reported only if the bean had a non-blank deep link; a false return
        // reports deep-link success.
        if (AdJumper.openDeepLink(mContext, mBean.deepLink)) {
            AdJumper.openAdByUiType(mContext, mBean, mReportEvent, BannerService.class);
            if (!StringUtils.isEmpty(mBean.deepLink)) {
                mReportEvent.reportDeeplinkFail(mBean);
            }
        } else {
            mReportEvent.reportDeeplinkSuccess(mBean);
        }
    }

    // 获取创意图片地址
    private String getImageUrl() {
        // The single imgUrl wins; otherwise the first entry of imgUrlList; null when neither is
        // set.
        if (!StringUtils.isEmpty(mBean.imgUrl)) {
            return mBean.imgUrl;
        }
        if (mBean.imgUrlList != null && mBean.imgUrlList.size() > 0) {
            return mBean.imgUrlList.get(0);
        }
        return null;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 记录按下、抬起坐标
        if (mBean != null) {
            // getAction is compared unmasked, so secondary-pointer down and up events match
            // neither case and only the first pointer's down and up are recorded.
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mBean.setCoordinateXY(ev, true);
                    break;
                case MotionEvent.ACTION_UP:
                    mBean.setCoordinateXY(ev, false);
                    break;
            }
        }
        // The event is always passed on, so recording coordinates never consumes a touch or
        // changes child click handling.
        return super.dispatchTouchEvent(ev);
    }

    // 广告拉取失败
    private void onErrorListener(ErrorCode code) {
        if (mListener != null) {
            // The ErrorCode's numeric code and message go to the host as separate arguments.
            mListener.onAdError(code.getCode(), code.getMessage());
        }
    }

    // 广告展示
    private void onReadyListener() {
        if (mListener != null) {
            mListener.onAdReady();
        }
    }

    // 广告点击
    private void onClickListener() {
        if (mListener != null) {
            mListener.onAdClick();
        }
    }

    // 广告关闭
    private void onCloseListener() {
        if (mListener != null) {
            mListener.onAdClose();
        }
    }
}
