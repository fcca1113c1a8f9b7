/*
 * Shows a full-screen splash ad. load() asks AdRequest for an ad, onSuccess parses and checks the
 * first FlashBean, and showAd renders it either as a picture with a CountDownTimer or as a video
 * whose progress callbacks drive the skip label. mBean and mReportEvent are set only in onSuccess,
 * and the show, click and video paths read them afterwards. isFirstClick is shared by the timer,
 * the video callbacks and the click paths: once the user clicks through, the automatic onClose is
 * held back. Results reach the caller through OnSplashListener, and EventBus registration follows
 * window attach and detach.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.os.CountDownTimer;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.helper.FlashHelper;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.ReportMacros;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.FlashService;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.util.AdJumper;
import com.calsator.libs.util.ErrorCodeMapper;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.ScreenUtils;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.widget.video.MyVideoView;
import com.calsator.libs.widget.video.OnVideoCallbackListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class SplashAdView extends FrameLayout implements View.OnClickListener, RequestCallback {

    /**
     * Upper limit in seconds on how long the ad stays up. It is also the fallback when the bean's
     * showDuration is out of range.
     */
    private final int ADVERT_SHOW_MAX_TIME = 5;

    private View mLayoutMain;
    private ImageView mIvFlash;
    private MyVideoView mVideoView;
    private Button mTvTime;
    private ImageButton mBnSound;
    private View mBottomLayout;
    private ImageView mIvIcons;
    private ImageView mIvLogos;

    /**
     * Display length in seconds, set in onSuccess. It feeds both the picture timer and the video
     * cutoff in onProgress.
     */
    private int mAdvertShowTime = 0;
    private OnSplashListener mListener;
    private FlashBean mBean;
    private Context mContext;
    /**
     * Set to true by bnBusiness and bnAdvert, and reset by load. While true, timer finish, video
     * completion and the progress cutoff do not call onClose.
     */
    private boolean isFirstClick = false;

    /**
     * Cleared on completion, error, video click and onDestroy. onResume only resumes the video
     * while it is true.
     */
    private boolean isPlaying = false;//是否处于播放状态
    /**
     * Starts muted. onStart applies it, so a toggle made before playback begins still takes
     * effect.
     */
    private boolean isSound = false;
    private FlashReportEvent mReportEvent;
    /**
     * Stays null until the first delayShow after load, and load cancels and clears it.
     */
    private TimeCountDownTimer mTimer;

    public SplashAdView(Context context) {
        super(context);
        initView(context);
    }

    public SplashAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SplashAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    /**
     * Inflates the layout into this view. The video, skip button and main layout stay hidden until
     * an ad is ready. Four views share this object as click listener, and onClick tells them apart
     * by id.
     */
    private void initView(Context context) {
        mContext = context;
        LayoutInflater.from(context).inflate(R.layout.qys_splash_view, this, true);

        mLayoutMain = findViewById(R.id.layout_main);
        mIvFlash = findViewById(R.id.iv_flash);
        mVideoView = findViewById(R.id.flash_video);
        mTvTime = findViewById(R.id.tv_time);
        mBnSound = findViewById(R.id.bn_sound);
        mBottomLayout = findViewById(R.id.layout_bottom);
        mIvIcons = findViewById(R.id.iv_icons);
        mIvLogos = findViewById(R.id.iv_logos);

        mVideoView.setVisibility(GONE);
        mTvTime.setVisibility(GONE);
        mLayoutMain.setVisibility(GONE);

        mIvFlash.setOnClickListener(this);
        mTvTime.setOnClickListener(this);
        mBottomLayout.setOnClickListener(this);
        mBnSound.setOnClickListener(this);
    }

    public void load(String placementId, String keyWord, OnSplashListener listener) {

        isFirstClick = false;
        // Each load counts down anew.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        // The listener is stored before the request so that onSuccess or onError, called back on
        // this object, can reach it.
        mListener = listener;
        AdRequest.getInstance().requestFlashScreen(placementId, keyWord, this);

    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        // Each change is forwarded to the listener without the visibility value.
        super.onWindowVisibilityChanged(visibility);
        Logger.log("splash", "splash:onWindowVisibilityChanged=" + visibility);
        windowVisibilityChangedListener();
    }

    // Registered while attached; onDetachedFromWindow unregisters it.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        // The timer is cancelled but its reference is kept, so delayShow will not create a new one
        // until load clears it.
        super.onDetachedFromWindow();
        Logger.log("splash", "splash:onDetachedFromWindow");
        EventBus.getDefault().unregister(this);
        if (mTimer != null) {
            mTimer.cancel();
        }
        mVideoView.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.tv_time) {
            bnClose();
        } else if (id == R.id.iv_flash) {
            mReportEvent.reportClick(mBean);
            bnBusiness();
        } else if (id == R.id.layout_bottom) {
            mReportEvent.reportClick(mBean);
            bnBusiness();
        } else if (id == R.id.bn_sound) {
            bnSound();
        }
    }

    @Override
    public void onSuccess(int requestType, String response) {
        List<FlashBean> list = FlashBean.parseJson(response);
        if (list == null || list.isEmpty()) {
            errorListener(ErrorCode.NO_DATA);
            return;
        }
        mBean = list.get(0);
        if (mBean == null) {
            errorListener(ErrorCode.NO_DATA);
            return;
        }

        // creativeType 8 是视频广告
        if (mBean.creativeType == 8) {
            if (StringUtils.isEmpty(mBean.videoUrl)) {
                errorListener(ErrorCode.NO_DATA);
                return;
            }
        } else {
            if (StringUtils.isEmpty(getImageUrl())) {
                errorListener(ErrorCode.NO_DATA);
                return;
            }
        }

        //初始化开屏广告展示时间
        if (mBean.showDuration > 0 && mBean.showDuration < ADVERT_SHOW_MAX_TIME) {
            mAdvertShowTime = mBean.showDuration;
        } else {
            mAdvertShowTime = ADVERT_SHOW_MAX_TIME;
        }
        // advertType 1 is also what the FlashReportEvent below is built with.
        mBean.advertType = 1;

        mBean.view_width = ScreenUtils.getScreenWidth();
        mBean.view_height = ScreenUtils.getScreenHeight();
        // The report event must exist before showAd runs, because showAd reports the show at once.
        mReportEvent = new FlashReportEvent(mBean.advertType);
        successListener();
        showAd();

    }


    @Override
    public void onError(int requestType, int code, String message) {
        // The request's numeric code and message are mapped to an ErrorCode before being
        // forwarded.
        errorListener(ErrorCodeMapper.toErrorCode(code, message));

    }

    /**
     * 展示广告
     */
    private void showAd() {

        // The show is reported before rendering. creativeType 8 selects the video path, and
        // anything else shows a picture.
        mReportEvent.reportShow(mBean);
        if (mBean.creativeType == 8) {
            showVideo();
        } else {
            showPic();
        }

    }

    /**
     * 展示开屏图片
     */
    private void showPic() {
        // The sound button is hidden because pictures have no audio. delayShow then makes the
        // layout visible and starts the countdown.
        mIvFlash.setVisibility(VISIBLE);
        mVideoView.setVisibility(GONE);
        mBnSound.setVisibility(GONE);

        String imageUrl = getImageUrl();
        Glide.with(this).load(imageUrl).into(mIvFlash);
        Glide.with(this).load(mBean.iconUrl).into(mIvIcons);
        Glide.with(this).load(mBean.logo).into(mIvLogos);
        delayShow();
    }

    /**
     * Prefers imgUrl and falls back to the first entry of imgUrlList. It returns null when there
     * is no bean or neither source has a value. onSuccess uses it for checking and showPic for
     * loading.
     */
    private String getImageUrl() {
        if (mBean == null) {
            return null;
        }
        if (!StringUtils.isEmpty(mBean.imgUrl)) {
            return mBean.imgUrl;
        } else if (mBean.imgUrlList != null && mBean.imgUrlList.size() > 0) {
            return mBean.imgUrlList.get(0);
        }
        return null;
    }

    /**
     * 展示开屏视频
     */
    private void showVideo() {
        // The video path does not use the timer. The label reads only "跳过" until the first
        // onProgress adds seconds, and the cover image fills the video view while the video loads.
        mLayoutMain.setVisibility(VISIBLE);
        mIvFlash.setVisibility(GONE);
        mVideoView.setVisibility(VISIBLE);
        mTvTime.setVisibility(VISIBLE);
        mTvTime.setText("跳过");

        mBnSound.setVisibility(VISIBLE);
        Glide.with(this).load(mBean.videoCoverUrl).centerCrop().into(mVideoView.getCoverView());

        mVideoView.load(mBean.videoUrl, mOnVideoCallbackListener);
        mVideoView.start();
    }

    /**
     * Receives playback events from mVideoView. These events update isPlaying, send the video
     * reports and decide when to close.
     */
    private OnVideoCallbackListener mOnVideoCallbackListener = new OnVideoCallbackListener() {

        @Override
        public void onStart() {
            isPlaying = true;
            mVideoView.setSoundOpen(isSound);
            mReportEvent.reportVideoStart(mBean);
        }

        @Override
        public void onCompletion() {
            isPlaying = false;
            mReportEvent.reportVideoEnd(mBean);
            // Completion closes the ad only if the user has not already clicked through.
            if (!isFirstClick) {
                closeListener();
            }
        }

        @Override
        public void onPause() {

        }

        @Override
        public void onProgress(int progress, int remainingTime, int totalTime) {
            // Ticks with less than one second remaining leave the label unchanged.
            if (remainingTime >= 1) {
                // A video longer than the allowed time counts down against mAdvertShowTime. A
                // shorter one shows its own remaining time.
                if (totalTime > mAdvertShowTime) {
                    // For example, with mAdvertShowTime 5, totalTime 8 and remainingTime 4,
                    // showTimeLeft is 1 and playback continues. At remainingTime 3, showTimeLeft is
                    // 0, so the video pauses and closes.
                    int showTimeLeft = mAdvertShowTime - (totalTime - remainingTime);
                    if (showTimeLeft < 1) {
                        mVideoView.onPause();
                        mTvTime.setVisibility(GONE);
                        if (!isFirstClick) {
                            closeListener();
                        }
                    }
                    // showTimeLeft can be 0 or negative here, but in that case the label was
                    // hidden just above.
                    mTvTime.setText("跳过" + showTimeLeft + "s");
                } else {
                    mTvTime.setText("跳过" + remainingTime + "s");
                }
            }

        }

        @Override
        public void onError(String errorMsg) {
            isPlaying = false;
            mVideoView.onPause();
            bnClose();
        }

        @Override
        public void onClick() {
            isPlaying = false;
            mVideoView.onPause();
            mReportEvent.reportClick(mBean);
            bnBusiness();
        }

    };

    /**
     * Flips the mute state, swaps the icon and applies it to the video. In picture mode the button
     * is hidden.
     */
    private void bnSound() {
        isSound = !isSound;
        if (isSound) {
            mBnSound.setImageResource(R.drawable.qys_ic_volume_on);
            mVideoView.setSoundOpen(true);
        } else {
            mBnSound.setImageResource(R.drawable.qys_ic_volume_off);
            mVideoView.setSoundOpen(false);
        }
    }


    /**
     * 记录触摸的坐标位置
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Coordinates are stored before super dispatches the event, so the bean already holds the
        // up position when a child's click handler runs. Down is stored with true and up with
        // false. The event is never consumed here.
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
        return super.dispatchTouchEvent(event);
    }

    public void onPause() {
        // Only a video is paused. The picture timer keeps counting.
        if (mBean != null && mBean.creativeType == 8) {
            mVideoView.onPause();
        }
    }

    public void onResume() {
        if (isPlaying) {
            mVideoView.onResume();
        }
    }

    public void onDestroy() {
        // Does not cancel the timer or unregister from EventBus. onDetachedFromWindow does both.
        isPlaying = false;
        mVideoView.onDestroy();
    }

    private void delayShow() {
        mLayoutMain.setVisibility(VISIBLE);
        // Only the first call after load() creates and starts the timer. Later calls reuse it.
        if (mTimer == null) {
            mTimer = new TimeCountDownTimer(mAdvertShowTime * 1000L, 1000L);
            mTimer.start();
        }
    }

    /**
     * Counts down mAdvertShowTime seconds in one-second steps. Building it makes the skip button
     * visible.
     */
    private class TimeCountDownTimer extends CountDownTimer {

        /**
         * @param millisInFuture    总时长
         * @param countDownInterval 时间间隔
         */
        public TimeCountDownTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
            mTvTime.setVisibility(VISIBLE);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // For example, 4500 ms left gives 4 + 1 = 5, and 300 ms gives 1, so the label never
            // shows 0 before onFinish.
            long secondsLeft = (millisUntilFinished / 1000) + 1;
            mTvTime.setText("跳过" + secondsLeft + "s");
        }

        @Override
        public void onFinish() {
            // Hides the skip button and closes the ad unless the user clicked through.
            cancel();
            mTvTime.setVisibility(GONE);
            if (!isFirstClick) {
                closeListener();
            }

        }
    }

    private void bnClose() {
        // The listener hears onClose first. The timer is then cancelled, and the video is
        // destroyed only for video creatives.
        closeListener();
        if (mTimer != null) {
            mTimer.cancel();
        }
        if (mBean != null && mBean.creativeType == 8) {
            mVideoView.onDestroy();
        }

    }

    private void bnBusiness() {
        // Does nothing until onSuccess has set both the bean and the report event.
        if (mBean == null || mReportEvent == null) {
            return;
        }

        // Macro replacement results are written back into the bean's landing and download URLs.
        mBean.ldp = ReportMacros.replaceFlashMacros(mBean.ldp, mBean);
        mBean.downUrl = ReportMacros.replaceFlashMacros(mBean.downUrl, mBean);
        // Ads accepted by FlashHelper open their landing page through FlashService, and the
        // listener is told the ad is not external. All others go through bnAdvert.
        if (FlashHelper.isFlashValid(mBean)) {
            //可以做落地页服务的广告
            isFirstClick = true;
            FlashService.start(mBean, mReportEvent);
            clickListener(false);
        } else {
            bnAdvert();
        }

    }

    private void bnAdvert() {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        isFirstClick = true;
        // The listener is told whether the ad opened outside the app. It stays false when no deep
        // link opens and uiType is anything other than 2 or 3.
        boolean isExternal = false;

        // A true result from openDeepLink is treated as the deep link not opening: failure is
        // reported and the ad falls back to openAdByUiType. A false result counts as success and
        // marks the ad external.
        if (AdJumper.openDeepLink(mContext, mBean.deepLink)) {

            // The failure report is sent only when a deep link string was actually present.
            if (!StringUtils.isEmpty(mBean.deepLink)) {
                //调用失败的时候给出上报
                mReportEvent.reportDeeplinkFail(mBean);
            }
            int uiType = mBean.getUiType();
            if (uiType == 2 || uiType == 3) {
                isExternal = true;
            } else if (uiType == 1) {
                isExternal = false;
            }
            AdJumper.openAdByUiType(mContext, mBean, mReportEvent, FlashService.class);

        } else {
            //调用成功给出上报
            isExternal = true;
            mReportEvent.reportDeeplinkSuccess(mBean);
        }
        //  打开广告的回调
        clickListener(isExternal);

    }


    /**
     * onSuccess comes before the ad is shown, and onError carries an ErrorCode's code and message.
     * onClick says whether the ad opened outside the app.
     */
    public interface OnSplashListener {

        void onWindowVisibilityChanged();

        void onError(int error, String message);

        void onSuccess();

        void onClose();

        void onClick(boolean isExternal);

    }

    /**
     * This helper and the ones below forward to the listener only when load received a non-null
     * one.
     */
    private void clickListener(boolean isExternal) {
        if (mListener != null) {
            mListener.onClick(isExternal);
        }
    }

    private void errorListener(ErrorCode code) {
        if (mListener != null) {
            mListener.onError(code.getCode(), code.getMessage());
        }
    }

    private void closeListener() {
        if (mListener != null) {
            mListener.onClose();
        }
    }

    private void successListener() {
        if (mListener != null) {
            mListener.onSuccess();
        }
    }

    private void windowVisibilityChangedListener() {
        if (mListener != null) {
            mListener.onWindowVisibilityChanged();
        }
    }

    /**
     * Runs on the main thread. Events that arrive before a report event exists, or whose type is
     * not 1, are ignored, and the data of the rest goes to markProgress.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        if (event == null || mReportEvent == null) {
            return;
        }

        if (event.getType() != 1) {
            return;
        }

        mReportEvent.markProgress(event.getData());

    }
}
