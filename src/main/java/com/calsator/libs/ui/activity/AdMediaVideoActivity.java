/*
 * Full-screen player for a video ad: it reads the ad bean and its report tracker from the intent,
 * shows the cover and starts playback, then reports each playback stage through the tracker and
 * posts MediaVideoEvent codes on EventBus. Player callbacks, lifecycle hooks and touch dispatch
 * all share mBean and mReportEvent, which loadData must set before the player is loaded; the video
 * view is paused, resumed and released in step with the activity.
 */
package com.calsator.libs.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.MediaVideoEvent;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.service.MediaService;
import com.calsator.libs.util.AdJumper;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.widget.video.MyVideoView;
import com.calsator.libs.widget.video.OnVideoCallbackListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 当item是视频广告，点击条目时，会跳转到该广告页面，
 * 该广告将会继续播放视频
 */

public class AdMediaVideoActivity extends AdBaseActivity implements View.OnClickListener {
    public static final String EXTRA_BEAN = "bean";
    public static final String EXTRA_EVENT = "event";
    private Context mContext;
    /**
     * Both come from the intent in loadData and stay null if it finishes early.
     */
    private FlashBean mBean;
    private FlashReportEvent mReportEvent;
    private View mHeadLayout;            // 头部
    private ImageView mHeadBack;        // 返回按钮
    private MyVideoView mViewVideo;        // 视频播放

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.qys_activity_media_video);

        initView();

        // Must follow initView, since loadData uses mViewVideo.
        loadData();
    }

    private void initView() {
        mViewVideo = findViewById(R.id.view_video);
        mHeadLayout = findViewById(R.id.head_view);
        mHeadBack = findViewById(R.id.head_back);

        mHeadBack.setOnClickListener(this);
    }

    private void loadData() {
        Intent intent = getIntent();
        mBean = (FlashBean) intent.getSerializableExtra(EXTRA_BEAN);
        mReportEvent = (FlashReportEvent) intent.getSerializableExtra(EXTRA_EVENT);
        // Any missing piece ends the activity before the player is touched; the lifecycle methods
        // still run afterwards, which is why onDestroy checks mReportEvent.
        if (mBean == null || mReportEvent == null || StringUtils.isEmpty(mBean.videoUrl)) {
            finish();
            return;
        }

        // 设置封面
        Glide.with(this)
                .load(mBean.videoCoverUrl)
                .centerCrop()
                .into(mViewVideo.getCoverView());

        // 加载视频
        mViewVideo.load(mBean.videoUrl, mOnVideoCallbackListener);

        // 开始视频
        mViewVideo.start();
    }

    /**
     * Created with the activity but only called after loadData hands it to the player, so mBean
     * and mReportEvent are set by then. onStart posts 80001 and onCompletion posts 80002; errors
     * and pauses are only reported, and progress is ignored.
     */
    private OnVideoCallbackListener mOnVideoCallbackListener = new OnVideoCallbackListener() {
        @Override
        public void onStart() {
            mReportEvent.reportVideoStart(mBean);
            sendEvent(80001);
        }

        @Override
        public void onProgress(int progress, int remainingTime, int totalTime) {
        }

        @Override
        public void onCompletion() {
            mReportEvent.reportVideoEnd(mBean);
            sendEvent(80002);
        }

        @Override
        public void onError(String msg) {
            mReportEvent.reportVideoError(mBean);
        }

        @Override
        public void onPause() {
            mReportEvent.reportVideoPause(mBean);
        }

        @Override
        public void onClick() {
            bnClick();
        }
    };

    private void bnClick() {
        // Branches on the return value of AdJumper.openDeepLink: the true branch also opens the ad
        // by UI type through MediaService and posts 80004 only when a deep link was set, while the
        // false branch posts 80003.
        if (AdJumper.openDeepLink(mContext, mBean.deepLink)) {
            AdJumper.openAdByUiType(mContext, mBean, mReportEvent, MediaService.class);
            if (!StringUtils.isEmpty(mBean.deepLink)) {
                mReportEvent.reportDeeplinkFail(mBean);
                sendEvent(80004);
            }
        } else {
            mReportEvent.reportDeeplinkSuccess(mBean);
            sendEvent(80003);
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
        mViewVideo.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mViewVideo.onResume();
    }

    @Override
    public void onBackPressed() {
        mViewVideo.onDestroy();
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mViewVideo.onDestroy();
        // Null when loadData finished early, in which case no close is reported.
        if (mReportEvent != null) {
            mReportEvent.reportClose(mBean);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Records where a touch went down and came up on the bean before normal dispatch, so the
        // coordinates are in place when a resulting click is handled; nothing is recorded once
        // loadData has left mBean null.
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

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The header with the back button shows only in portrait and is hidden in landscape.
        if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mHeadLayout.setVisibility(View.VISIBLE);
        } else {
            mHeadLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        // Only type 5 events are used here; their data is passed to the tracker's markProgress.
        if (event == null || mReportEvent == null) {
            return;
        }
        switch (event.getType()) {
            case 5:
                mReportEvent.markProgress(event.getData());
                break;
        }
    }

    private void sendEvent(int action) {
        EventBus.getDefault().post(new MediaVideoEvent(action));
    }

    /**
     * 控件点击监听
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.head_back) {
            finish();
        }
    }
}
