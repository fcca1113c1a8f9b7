/*
 * Shows one in-feed ad in a picture or video layout, from a bean it fetches itself or one passed
 * in, and forwards lifecycle callbacks to a QYMediaListener. start and showAd both lead to
 * showData, which fires onAdReady, reports the impression and inflates a layout chosen by
 * creativeType. A tap on the main area runs bnBusiness, which picks between the video page, the
 * flash download path and bnAdvert. EventBus progress events reach mReportEvent only while the
 * view is attached. Touch coordinates and the measured size are written back into the shared mBean
 * for later reporting.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.helper.FlashHelper;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.MediaVideoEvent;
import com.calsator.libs.open.QYMediaListener;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.ReportMacros;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.MediaService;
import com.calsator.libs.util.AdJumper;
import com.calsator.libs.util.ErrorCodeMapper;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.util.TimeFormatter;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 信息创意广告
 * 视频、大图、三小图，小图
 */
public class MediaAdView extends LinearLayout implements View.OnClickListener, RequestCallback {
    /**
     * Kept for inflation and for the jump helpers; the one-argument constructor sets it directly
     * instead of calling initView.
     */
    private Context mContext;
    /**
     * The current ad. It is set by showAd or onSuccess, and replaced after a successful flash
     * fetch; every handler checks it for null first.
     */
    private FlashBean mBean;
    /**
     * Created once a bean exists. showData and bnBusiness rely on it being set whenever mBean is
     * set.
     */
    private FlashReportEvent mReportEvent;
    private QYMediaListener mListener;

    public MediaAdView(Context context) {
        super(context);
        this.mContext = context;
    }

    public MediaAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public MediaAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext = context;
    }

    /**
     * Registered while attached, whichever constructor made the view, so a view taken out of a
     * list and put back hears events again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 广告请求
     *
     * @param adKey    广告单元
     * @param adToken  token
     * @param listener 广告监听接口
     */
    public void start(String adKey, String adToken, QYMediaListener listener) {
        mListener = listener;
        AdRequest.getInstance().requestFlashPlacement(adKey, adToken, 0, 0, this);
    }

    /**
     * 广告请求
     *
     * @param adKey         广告单元
     * @param adToken       token
     * @param listener      广告监听接口
     * @param preloadFlag   是否预加载
     * @param viewWidthPx   控件宽度(单位px)
     * @param viewHeightPx  控件高度(单位px)
     */
    public void start(String adKey, String adToken, QYMediaListener listener, boolean preloadFlag, int viewWidthPx, int viewHeightPx) {
        // The listener is stored before any request, so errors from this call reach the new
        // listener.
        mListener = listener;
        // In preload mode, a bean already held from an earlier request or showAd is shown without
        // a new request; for example, a second call on a loaded view goes straight to showData.
        if (preloadFlag) {// 如果是预加载
            if (mBean == null) {// 如果还没有广告数据
                AdRequest.getInstance().requestFlashPlacement(adKey, adToken, viewWidthPx, viewHeightPx, this);
            } else {
                showData();
            }
        } else {
            // The three-argument start sends 0 for both sizes; this overload passes the caller's
            // pixel sizes.
            AdRequest.getInstance().requestFlashPlacement(adKey, adToken, viewWidthPx, viewHeightPx, this);
        }
    }

    /**
     * 填充广告数据
     *
     * @param bean     广告数据
     * @param listener 广告监听接口
     */
    public void showAd(FlashBean bean, QYMediaListener listener) {
        this.mListener = listener;
        this.mBean = bean;
        // A null bean still overwrites any earlier one and reports NO_DATA.
        if (mBean == null) {
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }
        // Type 5 is also the type that onAdvertEvent filters on, so progress events match this
        // report object.
        mBean.advertType = 5;
        // The existing report object is reused, unlike onSuccess, which always makes a new one.
        if (mReportEvent == null) {
            mReportEvent = new FlashReportEvent(mBean.advertType);
        }
        showData();
        getUiWidthHeight();
    }

    @Override
    public void onSuccess(int adPlatformType, String response) {
        // Only the first parsed bean is used; both a null result and an empty list report NO_DATA.
        List<FlashBean> list = FlashBean.parseJson(response);
        if (list == null || list.isEmpty()) {
            onErrorListener(ErrorCode.NO_DATA);
        } else {
            mBean = list.get(0);
            mBean.advertType = 5;
            mReportEvent = new FlashReportEvent(mBean.advertType);
            showData();
            getUiWidthHeight();
        }
    }

    @Override
    public void onError(int platformType, int errorCode, String errorMsg) {
        onErrorListener(ErrorCodeMapper.toErrorCode(errorCode, errorMsg));
    }

    /**
     *  获取UI宽高
     */
    private void getUiWidthHeight() {
        // A Handler built here uses the calling thread's looper. The 50 ms delay gives the newly
        // inflated layout time to be measured before its size is copied into the bean.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The check runs when the delay ends, so the size goes into whatever bean is
                // current then.
                if (mBean != null) {
                    mBean.view_width = getMeasuredWidth();
                    mBean.view_height = getMeasuredHeight();
                    Logger.log("lwl", "信息流广告:width=" + mBean.view_width + ";height=" + mBean.view_height);
                }
            }
        }, 50);
    }

    private void showData() {
        if (mBean == null) {
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }
        // onAdReady and the show report both fire before the layout is inflated, every time
        // showData runs.
        onReadyListener();
        mReportEvent.reportShow(mBean);// 展示上报
        loadLayoutView(mBean.creativeType);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.layout_main) {
            bnBusiness();
        } else if (id == R.id.iv_close) {
            bnClose();
        }
    }

    private void bnClose() {
        onCloseListener();
    }

    /**
     * Click handling relies on the coordinates that dispatchTouchEvent stored in the bean on the
     * same gesture.
     */
    private void bnBusiness() {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        // 处理动态宏定义 - 落地页和下载地址
        mBean.ldp = ReportMacros.replaceFlashMacros(mBean.ldp, mBean);
        // Macros are replaced in place on the bean's own fields, so a later click starts from the
        // already replaced strings.
        mBean.downUrl = ReportMacros.replaceFlashMacros(mBean.downUrl, mBean);
        // onAdClick fires before any branch is taken, even if the flash fetch later fails.
        onClickListener();
        // A video creative (type 8) without a videoUrl falls through to the flash and advert paths
        // like any picture ad.
        if (mBean.creativeType == 8 && !StringUtils.isEmpty(mBean.videoUrl)) {// 进入对应视频广告页
            mReportEvent.reportClick(mBean);
            AdJumper.openVideoAd(mContext, mBean, mReportEvent);
            return;
        }
        if (FlashHelper.isFlashValid(mBean)) {
            mReportEvent.reportClick(mBean);
            // On success, the bean is replaced by the filled copy before the download service
            // starts. On failure, control falls back to bnAdvert, which reports a click of its
            // own.
            FlashHelper.fetchFlash(mBean, new FlashHelper.FlashCallback() {
                @Override
                public void onSuccess(String downUrl, String clickId, String fsname) {
                    mBean = FlashHelper.fillFlashBean(mBean, downUrl, clickId, fsname);
                    AdJumper.startAdService(mContext, mBean, mReportEvent, MediaService.class);
                }

                @Override
                public void onFail() {
                    bnAdvert();
                }
            });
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
        // The result of openDeepLink decides which branch runs. The deeplink failure report is
        // only sent when a deepLink string is present.
        if (AdJumper.openDeepLink(mContext, mBean.deepLink)) {
            AdJumper.openAdByUiType(mContext, mBean, mReportEvent, MediaService.class);
            if (!StringUtils.isEmpty(mBean.deepLink)) {
                mReportEvent.reportDeeplinkFail(mBean);
            }
        } else {
            mReportEvent.reportDeeplinkSuccess(mBean);
        }
    }

    // 获取创意图片地址
    private String getImageUrl() {
        // imgUrl takes priority. The first entry of imgUrlList is the fallback, and null is
        // returned when neither exists.
        if (mBean == null) {
            return null;
        }
        if (!StringUtils.isEmpty(mBean.imgUrl)) {
            return mBean.imgUrl;
        }
        if (mBean.imgUrlList != null && mBean.imgUrlList.size() > 0) {
            return mBean.imgUrlList.get(0);
        }
        return null;
    }

    // 广告拉取失败
    private void onErrorListener(ErrorCode code) {
        // Without a listener, errors are dropped with no other signal.
        if (mListener != null) {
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

    // 广告事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        if (event == null || mReportEvent == null) {
            return;
        }
        // Only events of type 5 are counted, the same type showAd and onSuccess give the bean.
        if (event.getType() != 5) {
            return;
        }
        mReportEvent.markProgress(event.getData());
    }

    // 视频广告事件
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoEvent(MediaVideoEvent event) {
        if (event == null || mReportEvent == null) {
            return;
        }
        // Video events are not filtered by type; any one reaches the report object while a bean is
        // loaded.
        mReportEvent.markProgress(event.getEventType());
    }

    /**
     * Written by every onMeasure call and read later by the big-picture layout to choose its scale
     * type.
     */
    private int mode;// 高度测量模式

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Down and up positions are saved before dispatch to the children, so they are already in
        // the bean when the click listener on layout_main runs.
        if (mBean != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mBean.setCoordinateXY(ev, true);
                    break;
                case MotionEvent.ACTION_UP:
                    mBean.setCoordinateXY(ev, false);
                    break;
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 加载对应样式布局
     */
    private void loadLayoutView(int creativeType) {
        // Clearing first stops repeated showData calls from stacking layouts inside this view.
        removeAllViews();
        View view;
        switch (creativeType) {
            case 5:// 多图
                // With attachToRoot true, inflate returns this view, so the finders below search
                // the whole view tree.
                view = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_array_pic, this, true);
                uiLayoutArrayPic(view);
                break;
            case 7:// 小图
                view = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_small_pic, this, true);
                uiLayoutSmallPic(view);
                break;
            case 8:// 视频
                view = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_video, this, true);
                uiLayoutVideo(view);
                break;
            default:// 大图
                view = LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_big_pic, this, true);
                uiLayoutBigPic(view);
                break;
        }
    }

    /**
     * 三图
     */
    private void uiLayoutArrayPic(View view) {
        View layoutMain = view.findViewById(R.id.layout_main);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        ImageView ivPic1 = view.findViewById(R.id.iv_pic1);
        ImageView ivPic2 = view.findViewById(R.id.iv_pic2);
        ImageView ivPic3 = view.findViewById(R.id.iv_pic3);
        TextView tvLabel = view.findViewById(R.id.tv_label);
        ImageButton ivClose = view.findViewById(R.id.iv_close);

        // Listeners are set before the bean check, so close and click still work; bnBusiness
        // checks the bean itself.
        ivClose.setOnClickListener(this);
        layoutMain.setOnClickListener(this);

        if (mBean == null) {
            return;
        }
        tvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        tvLabel.setText(StringUtils.nullToEmpty(mBean.description));

        List<String> list = mBean.imgUrlList;
        // With fewer than three URLs, no images are loaded, but the title and description are
        // still set.
        if (list == null || list.size() < 3) {
            return;
        }
        Glide.with(this).load(list.get(0)).into(ivPic1);
        Glide.with(this).load(list.get(1)).into(ivPic2);
        Glide.with(this).load(list.get(2)).into(ivPic3);
    }

    /**
     * 大图
     */
    private void uiLayoutBigPic(final View view) {
        View layoutMain = view.findViewById(R.id.layout_main);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        final ImageView ivPic = view.findViewById(R.id.iv_pic);
        TextView tvLabel = view.findViewById(R.id.tv_label);
        ImageButton ivClose = view.findViewById(R.id.iv_close);

        ivClose.setOnClickListener(this);
        layoutMain.setOnClickListener(this);

        if (mBean == null) {
            return;
        }
        tvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        tvLabel.setText(StringUtils.nullToEmpty(mBean.description));

        Glide.with(this).load(getImageUrl()).into(ivPic);

        // The 10 ms delay lets a measure pass set mode. A fixed or match_parent height (EXACTLY)
        // stretches the image to fill it; any other mode keeps the aspect ratio centred.
        postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mode == View.MeasureSpec.EXACTLY) {
                    ivPic.setScaleType(ImageView.ScaleType.FIT_XY);
                } else {
                    ivPic.setScaleType(ImageView.ScaleType.FIT_CENTER);
                }
            }
        }, 10);
    }

    /**
     * 小图
     */
    private void uiLayoutSmallPic(View view) {
        View layoutMain = view.findViewById(R.id.layout_main);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        ImageView ivPic = view.findViewById(R.id.iv_pic);
        TextView tvLabel = view.findViewById(R.id.tv_label);
        ImageButton ivClose = view.findViewById(R.id.iv_close);

        ivClose.setOnClickListener(this);
        layoutMain.setOnClickListener(this);

        if (mBean == null) {
            return;
        }
        tvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        tvLabel.setText(StringUtils.nullToEmpty(mBean.description));

        // A null URL from getImageUrl is passed on to Glide unchanged.
        Glide.with(this).load(getImageUrl()).into(ivPic);
    }

    /**
     * 视频
     */
    private void uiLayoutVideo(View view) {
        View layoutMain = view.findViewById(R.id.layout_main);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        ImageView ivPic = view.findViewById(R.id.iv_pic);
        TextView tvLabel = view.findViewById(R.id.tv_label);
        ImageButton ivClose = view.findViewById(R.id.iv_close);
        TextView tvTime = view.findViewById(R.id.tv_time);

        ivClose.setOnClickListener(this);
        layoutMain.setOnClickListener(this);

        if (mBean == null) {
            return;
        }
        // The duration goes straight to the formatter with no null or range check here.
        tvTime.setText(TimeFormatter.formatTime(mBean.videoDuration));
        tvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        tvLabel.setText(StringUtils.nullToEmpty(mBean.description));

        // The video layout shows the cover image from videoCoverUrl, not getImageUrl.
        Glide.with(this).load(mBean.videoCoverUrl).into(ivPic);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first so the measured size is set. The mode below is taken only
        // from the height spec, not the width.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        mode = MeasureSpec.getMode(heightMeasureSpec);

        if (mode == MeasureSpec.AT_MOST) {
            Logger.log("mediaAdView", "onMeasure:wrap_content");
        } else if (mode == MeasureSpec.EXACTLY) {
            Logger.log("mediaAdView", "onMeasure:match_parent或固定高度");
        } else if (mode == MeasureSpec.UNSPECIFIED) {
            Logger.log("mediaAdView", "onMeasure:未知");
        } else {
            Logger.log("mediaAdView", "onMeasure:以上都不是");
        }
    }
}
