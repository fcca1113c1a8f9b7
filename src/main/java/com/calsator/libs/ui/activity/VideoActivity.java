/*
 * Plays a video ad in a full-screen activity and turns its playback, taps and closing into report
 * calls and EventBus messages. The ad comes either from the launching intent or from an AdRequest
 * made here. showData then binds the text, icon and cover and starts the player. The anonymous
 * OnVideoCallbackListener keeps elapsed time, play count and completion state in fields that the
 * click, close and end-of-video paths read. Outcomes go back to the caller as an activity result
 * carrying a status code, and as RewardVideoCallbackEvent posts of type 4 (click), 5 (close) and 6
 * (completion).
 */
package com.calsator.libs.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.calsator.libs.R;
import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.util.AdJumper;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.ScreenUtils;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.HtmlEvent;
import com.calsator.libs.event.RewardVideoCallbackEvent;
import com.calsator.libs.report.VideoReportEvent;
import com.calsator.libs.report.ReportMacros;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.VideoService;
import com.calsator.libs.ui.dialog.NormalDialog;
import com.calsator.libs.widget.video.MyVideoView;
import com.calsator.libs.widget.video.OnVideoCallbackListener;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 视频播放界面。
 */
public class VideoActivity extends Activity implements View.OnClickListener {
    /**
     * 使用传入的广告数据{@link #EXTRA_BEAN}
     */
    public static final int VALUE_USER_TYPE_CALLBACK = 1;
    /**
     * 默认，自行请求广告数据
     */
    public static final int VALUE_USER_TYPE_DEFAULT = 0;
    /**
     * 是否需要值{@link #VALUE_USER_TYPE_CALLBACK}或{@link #VALUE_USER_TYPE_DEFAULT}
     */
    public static final String EXTRA_USER_TYPE = "user_type";
    /**
     * 广告数据
     */
    public static final String EXTRA_BEAN = "bean";
    /**
     * Ad slot id and slot type passed to AdRequest.requestVideo when the activity fetches its own
     * ad rather than using EXTRA_BEAN.
     */
    public static final String EXTRA_ADVERT_ID = "advert_id";
    public static final String EXTRA_ADVERT_KEY = "advert_key";
    /**
     * 关闭的描述
     */
    public static final String EXTRA_CLOSE_TITLE = "close_desc";
    private ProgressBar mProgressBar;
    private View mMainLayout;
    private TextView mTvError;
    private TextView mTvTime;
    private ImageButton mBnClose;
    private MyVideoView mVideoView;
    private ImageView mIvVideoEnd;

    private View mDescLayout;
    private ImageView mIvIcon;
    private TextView mTvTitle;
    private TextView mTvDesc;
    private Button mBnDesc;

    private ImageButton mBnSound;

    /**
     * Text for the confirm-close dialog, read in init from EXTRA_CLOSE_TITLE; it may be null if
     * the extra is absent.
     */
    private String mCloseDesc;

    /**
     * The ad being shown. It is null until getIntents or the request callback sets it, which is
     * why the touch and render paths check for null first.
     */
    private VideoBean mBean;
    /**
     * Starts true, so the first tap on the sound button mutes the player.
     */
    private boolean isSound = true;
    // 播放完成次数
    private int mPlayCount;
    /**
     * Playback state read by the click gates: 0 before any start, 1 after onStart, 2 after
     * onCompletion. A click with isVideoClickable false is accepted only in state 2.
     */
    private int isPlayingStatus = 0;
    // 上报
    private VideoReportEvent mReportEvent;
    // 调用类型
    private int mUserType = VALUE_USER_TYPE_DEFAULT;
    // 请求广告位
    private String mAdvertId;
    // 请求广告位类型
    private String mAdvertKey;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs before initView, so the EventBus subscription and close text exist first.
        // getIntents runs last because uiLoad and showData use the views that initView looks up.
        setContentView(R.layout.qys_activity_video);

        init();
        initView();
        getIntents();
    }

    private void initView() {
        mProgressBar = findViewById(R.id.progress);

        mMainLayout = findViewById(R.id.layout_main);
        mTvError = findViewById(R.id.tv_error);
        mTvTime = findViewById(R.id.tv_time);
        mBnClose = findViewById(R.id.bn_close);
        mVideoView = findViewById(R.id.video_view);
        mIvVideoEnd = findViewById(R.id.iv_video_end);

        mDescLayout = findViewById(R.id.layout_desc);
        mIvIcon = findViewById(R.id.iv_icon);
        mTvTitle = findViewById(R.id.tv_title);
        mTvDesc = findViewById(R.id.tv_desc);
        mBnDesc = findViewById(R.id.bn_detail);
        mBnSound = findViewById(R.id.bn_sound);

        // The detail button and end-of-video image start hidden; showData and uiVideoPlayComplete
        // decide later whether they appear.
        mBnDesc.setVisibility(View.GONE);
        mIvVideoEnd.setVisibility(View.GONE);


        mBnClose.setOnClickListener(this);
        mDescLayout.setOnClickListener(this);
        mBnDesc.setOnClickListener(this);
        mBnSound.setOnClickListener(this);
        mTvError.setOnClickListener(this);
        mIvVideoEnd.setOnClickListener(this);
    }

    /**
     * 基础的初始化
     */
    private void init() {
        EventBus.getDefault().register(this);

        mCloseDesc = getIntent().getStringExtra(EXTRA_CLOSE_TITLE);
        mReportEvent = new VideoReportEvent();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // While the video plays, close needs confirming in a dialog. Otherwise the result is set,
        // a type 5 event is posted and the screen closes at once.
        if (i == R.id.bn_close) {
            if (mVideoView.isPlaying()) {
                bnClose();
            } else {
                finishActivity();
                sendVideoEventBus(5);
                finish();
            }
        } else if (i == R.id.bn_sound) {
            bnSound();
        } else if (i == R.id.layout_desc || i == R.id.bn_detail) {
            bnDesc();
        } else if (i == R.id.tv_error) {
            // The error text doubles as a retry control: tapping it repeats the ad request.
            loadData();
        } else if (i == R.id.iv_video_end) {
            bnDesc();
        }
    }

    private void bnDesc() {
        // The tap counts when the ad is clickable, or when it is not but playback has finished.
        // For example, isVideoClickable false with isPlayingStatus 1 only shows the toast.
        if ((mBean.isVideoClickable == false &&  isPlayingStatus == 2) || mBean.isVideoClickable == true) {
            mReportEvent.reportClick(mBean);
            sendVideoEventBus(4);
            bnDetail();
        } else {
            showToast("请先播放完视频");
        }

    }

    private void bnClose() {
        // The video is paused before the dialog opens. The left button resumes playback; the right
        // button reports the close, sets the result, posts type 5 and finishes.
        mVideoView.onPause();

        NormalDialog.getInstance(this, mCloseDesc, new NormalDialog.OnCallBackListener() {
            @Override
            public void onLeft() {
                mVideoView.start();
            }

            @Override
            public void onRight() {
                mReportEvent.reportClose(mBean);
                finishActivity();
                sendVideoEventBus(5);
                finish();
            }
        }).show();
    }

    private void bnSound() {
        // Flips the stored flag and applies it to both the icon and the player, reporting unmute
        // or mute to match.
        isSound = !isSound;
        if (isSound) {
            mBnSound.setImageResource(R.drawable.qys_ic_volume_on);
            mVideoView.setSoundOpen(true);
            mReportEvent.reportUnmute(mBean);
        } else {
            mBnSound.setImageResource(R.drawable.qys_ic_volume_off);
            mVideoView.setSoundOpen(false);
            mReportEvent.reportMute(mBean);
        }
    }

    /**
     * 处理广告点击：deepLink、下载或落地页。
     */
    private void bnDetail() {
        // Status 1 marks that the ad was clicked; finishActivity and loadWeb both pass it on.
        status = 1;
        if (mBean != null && mReportEvent != null) {
            // The branch taken depends on the value openDeepLink returns. In the else branch a
            // deep-link failure is reported only when deepLink is non-empty, and the ad is then
            // treated as a download or a landing page.
            if (!AdJumper.openDeepLink(this, mBean.deepLink)) {
                // 上报
                mReportEvent.reportDeeplinkSuccess(mBean);
                finishActivity();
                finish();
            } else {
                if (!StringUtils.isEmpty(mBean.deepLink)) {
                    // 上报
                    mReportEvent.reportDeeplinkFail(mBean);
                }
                // 如果下载类型的
                if (mBean.isDownLoadType) {
                    // A download starts only when fileUrl is set. In both cases the screen closes
                    // only if the video is no longer playing, so a click during playback leaves
                    // the video running.
                    if (!StringUtils.isEmpty(mBean.fileUrl)) {
                        VideoService.startDownload(mBean, mReportEvent);
                        if (!mVideoView.isPlaying()) {
                            finishActivity();
                            finish();
                        }
                    } else {
                        // 视频播完了才回收
                        if (!mVideoView.isPlaying()) {
                            finishActivity();
                            finish();
                        }
                    }
                } else {
                    if (!StringUtils.isEmpty(mBean.landingPageUrl)) {
                        // Macros are replaced in the stored URL itself, so later uses of
                        // landingPageUrl see the substituted value.
                        mBean.landingPageUrl = ReportMacros.replaceVideoMacros(mBean.landingPageUrl, mBean);
                        // A landing URL ending in ".apk" is copied into fileUrl and downloaded
                        // instead of being opened in the web page.
                        if (mBean.landingPageUrl.endsWith(".apk")) {
                            mBean.fileUrl = mBean.landingPageUrl;
                            VideoService.startDownload(mBean, mReportEvent);
                            if (!mVideoView.isPlaying()) {
                                finishActivity();
                                finish();
                            }
                        } else {
                            // 上报
                            isLandingPageSkip = true;
                            loadWeb(mBean.landingPageUrl, false);
                        }
                    } else {
                        // 视频播完了才回收
                        if (!mVideoView.isPlaying()) {
                            finishActivity();
                            finish();
                        }
                    }
                }
            }
        }

    }

    /**
     * 视频播放完成，显示中间页面的ui。
     */
    private void uiVideoPlayComplete() {
        if (mBean == null) {
            return ;
        }
        // With no end-screen value, a plain web landing page (not a download, not ".apk") opens
        // and this screen closes. Otherwise the ad's image replaces the player.
        if (StringUtils.isEmpty(mBean.videoEndShowValue)) {
            if (!StringUtils.isEmpty(mBean.landingPageUrl) && !mBean.isDownLoadType && !mBean.landingPageUrl.endsWith(".apk")) {
                mBean.landingPageUrl = ReportMacros.replaceVideoMacros(mBean.landingPageUrl, mBean);
                //上报
                isLandingPageSkip = true;
                loadWeb(mBean.landingPageUrl, false);
                finishActivity();
                finish();
            } else {
                mIvVideoEnd.setVisibility(View.VISIBLE);
                mBnSound.setVisibility(View.GONE);
                mVideoView.setVisibility(View.GONE);
                Glide.with(this).load(mBean.image).into(mIvVideoEnd);
            }
        } else {
            // End-screen value by type: 1 is an image URL shown in place of the player, 2 is
            // opened as HTML, and 3 is opened as an ordinary web URL. Any other type leaves the
            // screen unchanged.
            switch (mBean.videoEndShowType) {
                case 1:
                    // 图片
                    mIvVideoEnd.setVisibility(View.VISIBLE);
                    mBnSound.setVisibility(View.GONE);
                    mVideoView.setVisibility(View.GONE);
                    Glide.with(this).load(mBean.videoEndShowValue).into(mIvVideoEnd);
                    break;
                case 2:
                    mIvVideoEnd.setVisibility(View.GONE);
                    mBnSound.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.VISIBLE);
                    loadWeb(mBean.videoEndShowValue, true);
                    break;
                case 3:
                    mIvVideoEnd.setVisibility(View.GONE);
                    mBnSound.setVisibility(View.VISIBLE);
                    mVideoView.setVisibility(View.VISIBLE);
                    loadWeb(mBean.videoEndShowValue, false);
                    break;
                default:
                    break;
            }

        }
    }

    @Override
    public void onBackPressed() {
        // Back follows the close button's logic. The player is destroyed explicitly before the
        // default back handling finishes the activity.
        if (mVideoView.isPlaying()) {
            bnClose();
        } else {
            mVideoView.onDestroy();
            finishActivity();
            sendVideoEventBus(5);
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoView.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoView.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The player is released, a type 5 close event is posted and the EventBus registration
        // made in init is removed. The interrupt report still uses mBean, which may be null if no
        // ad was ever loaded.
        mVideoView.onDestroy();

        sendVideoEventBus(5);

        // event bus
        EventBus.getDefault().unregister(this);

        // 关闭界面事件上报
        mReportEvent.reportInterrupt(mBean);
    }

    private void getIntents() {
        Intent intent = getIntent();
        // In callback mode the ad must come from the intent, and a missing bean closes the screen
        // at once. Any other user type fetches the ad over the network.
        mUserType = intent.getIntExtra(EXTRA_USER_TYPE, VALUE_USER_TYPE_DEFAULT);
        mBean = (VideoBean) intent.getSerializableExtra(EXTRA_BEAN);
        mAdvertId = intent.getStringExtra(EXTRA_ADVERT_ID);
        mAdvertKey = intent.getStringExtra(EXTRA_ADVERT_KEY);

        if (mUserType == VALUE_USER_TYPE_CALLBACK) {
            if (mBean == null) {
                finishActivity();
                finish();
                return;
            }
            uiLoad(3);
            // view 宽高
            mBean.view_width = ScreenUtils.getScreenWidth();
            mBean.view_height = ScreenUtils.getScreenHeight();

            showData(mBean);
        } else {
            loadData();
        }
    }

    /**
     * 请求视频的数据。
     */
    private void loadData() {
        // Shows the spinner and hides the content and error views until the callback picks the
        // success or failure layout.
        uiLoad(1);

        AdRequest.getInstance().requestVideo(mAdvertId, mAdvertKey, new RequestCallback() {
            @Override
            public void onSuccess(int reqCode, String body) {
                List<VideoBean> datas = VideoBean.parseJson(body);
                // Only the first parsed ad is used. A null or empty list shows the same error view
                // as a request error, so the user can retry.
                if (datas == null || datas.isEmpty()) {
                    uiLoad(2);
                    return;
                }

                uiLoad(3);
                mBean = datas.get(0);
                // view 宽高
                mBean.view_width = ScreenUtils.getScreenWidth();
                mBean.view_height = ScreenUtils.getScreenHeight();

                showData(mBean);
            }

            @Override
            public void onError(int reqCode, int code, String msg) {
                uiLoad(2);
            }
        });
    }

    /**
     * 显示数据
     *
     * @param datas
     */
    private void showData(VideoBean datas) {
        if (datas == null) {
            finishActivity();
            finish();
            return;
        }

        String title = datas.title == null ? "" : datas.title;
        String description = datas.description == null ? "" : datas.description;

        mTvTitle.setText(title);
        mTvDesc.setText(description);

        // The header row hides only when both title and icon are empty; a title alone or an icon
        // alone keeps it visible.
        if (TextUtils.isEmpty(title) && TextUtils.isEmpty(datas.icon)) {
            mDescLayout.setVisibility(View.GONE);
        } else {
            mDescLayout.setVisibility(View.VISIBLE);
        }

        if (StringUtils.isEmpty(datas.icon)) {
            mIvIcon.setVisibility(View.GONE);
        } else {
            mIvIcon.setVisibility(View.VISIBLE);
        }
        // Glide is called even when the icon is empty and the view is hidden.
        Glide.with(this).load(datas.icon).into(mIvIcon);

        Glide.with(this).load(datas.image).centerCrop().into(mVideoView.getCoverView());

        // The callback listener is attached before start, so its onStart and progress reports
        // apply to this playback.
        mVideoView.load(datas.videoUrl, mOnVideoCallbackListener);
        mVideoView.setSoundOpen(isSound);
        mVideoView.start();
        //上报
        //channel 为 3009 的视频素材与开屏广告混投，开屏广告已经上报过展示，此处不重复上报，改为播放完成时上报
        if(!VideoBean.CHANNEL_POINT_OPEN.equals(datas.channel)){
            mReportEvent.reportShow(mBean);
        }

        // With no button text, the default button is shown only when there is no deep link. Its
        // label depends only on the download flag.
        if (StringUtils.isEmpty(datas.buttonText)) {
            // 没有按钮，以点击类型区分
            if (StringUtils.isEmpty(mBean.deepLink)) {
                mBnDesc.setVisibility(View.VISIBLE);
            } else {
                mBnDesc.setVisibility(View.GONE);
            }

            if (mBean.isDownLoadType) {
                mBnDesc.setText(R.string.qys_download_app);
            } else {
                mBnDesc.setText(R.string.qys_look_detail);
            }
        } else {
            mBnDesc.setVisibility(View.VISIBLE);
            // button
            mBnDesc.setText(datas.buttonText);
        }
    }

    /**
     * @param type 1 加载中，2 失败，3 成功
     */
    private void uiLoad(int type) {
        // Any value other than 1, 2 or 3 leaves the views as they are.
        if (type == 1) {
            mProgressBar.setVisibility(View.VISIBLE);
            mMainLayout.setVisibility(View.GONE);
            mTvError.setVisibility(View.GONE);
        } else if (type == 2) {
            mProgressBar.setVisibility(View.GONE);
            mMainLayout.setVisibility(View.GONE);
            mTvError.setVisibility(View.VISIBLE);
        } else if (type == 3) {
            mProgressBar.setVisibility(View.GONE);
            mMainLayout.setVisibility(View.VISIBLE);
            mTvError.setVisibility(View.GONE);
        }
    }

    /**
     * Reports playback stages and feeds the state fields read by the click and close paths. time
     * holds the elapsed seconds taken from onProgress.
     */
    private OnVideoCallbackListener mOnVideoCallbackListener = new OnVideoCallbackListener() {
        private int time = 0;
        @Override
        public void onStart() {
            mBean.my_video_begin_time = time;
            // The start counts as a first play only while elapsed time is 0 or 1 second. Resuming
            // at 5 seconds sets my_video_play_first to 0.
            if (time > 1) {
                // 非第一次进入播放
                mBean.my_video_play_first = 0;
            } else {
                mBean.my_video_play_first = 1;
            }

            // 上报
            mReportEvent.reportStart(mBean);
            mReportEvent.reportLoadSuccess(mBean);
            // mPlayCount grows only in onCompletion, so a continue report with type 3 is sent only
            // on starts after at least two completed plays.
            if (mPlayCount > 1) {
                mBean.my_video_type = 3;
                mReportEvent.reportContinue(mBean);
            }

            isPlayingStatus = 1;
        }

        @Override
        public void onCompletion() {
            // 播放结束的时间
            mBean.my_video_end_time = time + "";
            // Both completion markers are set before the end report and the end-screen UI run. The
            // status values let clicks through and tell the result and web page that the video
            // finished.
            mBean.my_video_play_last = 1;

            sendVideoEventBus(6);

            status = 2;
            isPlayingStatus = 2;
            // 播放完成
            mPlayCount++;

            mReportEvent.reportEnd(mBean);

            uiVideoPlayComplete();
            //上报
            //channel 为 3009 的视频素材在播放完成时才上报展示
            if(VideoBean.CHANNEL_POINT_OPEN.equals(mBean.channel)){
                mReportEvent.reportShow(mBean);
            }


        }

        @Override
        public void onProgress(int progress, int remainingTime, int totalTime) {
            Logger.log("VideoActivity" , "onProgress=" + progress + "=" + remainingTime + "=" + totalTime);
            // 剩余播放时间
            if (progress == 100) {
                mTvTime.setVisibility(View.GONE);
            } else {
                if (remainingTime <= 0) {
                    mTvTime.setVisibility(View.GONE);
                } else {
                    mTvTime.setVisibility(View.VISIBLE);
                }
                mTvTime.setText(remainingTime + "s");
            }
            time = totalTime - remainingTime;

            // 上报
            mReportEvent.reportProgress(mBean, progress);
        }

        @Override
        public void onError(String error) {
            // A playback error leads to the same end-screen handling as completion, so the user
            // still gets the image or landing page.
            uiVideoPlayComplete();
            // 上报
            mReportEvent.reportLoadError(mBean);
        }

        @Override
        public void onPause() {
            // 播放结束的时间
            mBean.my_video_end_time = time + "";
            // 等于视频时长代表已经播完了，否则没有播完。
            if (mBean.my_video_end_time.equals(mBean.videoDuration)) {
                mBean.my_video_play_last = 1;
            } else {
                mBean.my_video_play_last = 0;
            }
            mBean.my_video_type = 2;
            // 上报
            mReportEvent.reportPause(mBean);
        }

        @Override
        public void onClick() {
            // Uses the same clickable-or-finished rule as bnDesc.
            if ((mBean.isVideoClickable == false &&  isPlayingStatus == 2) || mBean.isVideoClickable == true) {
                mReportEvent.reportClick(mBean);
                sendVideoEventBus(4);
                bnDetail();
            } else {
                showToast("请先播放完视频");
            }
        }
    };

    /**
     * Set true when bnDetail or uiVideoPlayComplete opens a landing page; cleared in onHtmlEvent
     * once the web page closes.
     */
    private boolean isLandingPageSkip;

    /**
     * 跳转到网页界面
     *
     * @param isVideo 表示落地页是否为视频完成之后的页面
     * @param url     跳转的URL
     */
    private void loadWeb(String url, boolean isVideo) {
        Intent intent = new Intent(this, WebAdActivity.class);
        intent.putExtra(WebAdActivity.WEB_URL, url);

        // Only the end-of-video page (type 2) is flagged as HTML. Landing pages and type 3 pages
        // go without a URL type.
        if (isVideo) {
            intent.putExtra(WebAdActivity.EXTRA_URL_TYPE, WebAdActivity.VALUE_TYPE_HTML);
        }

        // Passes the current status (0, 1 or 2) so the web page knows whether the ad was clicked
        // or fully played.
        intent.putExtra(WebAdActivity.EXTRA_STATUS, status);

        if(mBean != null){
            // Sends a model built from the bean and the report object instead of the VideoBean
            // itself. The bean is sent only when one exists, but the landing-show report below
            // runs either way.
            intent.putExtra(EXTRA_BEAN,mBean.getAiScanAdModel(mReportEvent));
        }

        mReportEvent.reportLandingShow(mBean);

        startActivity(intent);

    }

    /**
     * Progress code returned to the caller: 0 by default, 1 after a click, 2 after playback
     * completes.
     */
    int status = 0;
    /**
     * One event object reused for every post. Its type is overwritten before each send.
     */
    private RewardVideoCallbackEvent callbackEvent;

    /**
     * 设置返回结果。
     */
    private void finishActivity() {
        // Writes status into the launching intent and sets RESULT_OK. It does not finish the
        // activity, so each caller calls finish itself.
        Intent intent = getIntent();
        intent.putExtra("status", status);
        setResult(RESULT_OK, intent);
    }

    private void showToast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent advertEvent) {
        if (advertEvent == null || mReportEvent == null) {
            return;
        }

        // Only type 4 events are used, passing their data to markProgress; other types are
        // ignored.
        switch (advertEvent.getType()) {
            case 4:
                mReportEvent.markProgress(advertEvent.getData());
                break;
            default:
                break;
        }
    }

    /**
     * 注册网页的事件。
     *
     * @param htmlEvent
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHtmlEvent(HtmlEvent htmlEvent) {
        // 统计web页面展示
        if (htmlEvent.isPageFinished()) {
            if ( mReportEvent != null) {
                // Once the web page finishes loading, the report depends on the channel. Two
                // channels report a click, one also runs bnDetail, and all others report a
                // landing-page click.
                switch (StringUtils.nullToEmpty(mBean.channel)) {
                    case VideoBean.CHANNEL_POINT_OPEN:
                        mReportEvent.reportClick(mBean);
                        break;
                    case VideoBean.CHANNEL_KE_DOU:
                        mReportEvent.reportClick(mBean);
                        break;
                    case VideoBean.CHANNEL_ONE_MOB:
                        mReportEvent.reportClick(mBean);
                        bnDetail();
                        break;
                    default:
                        mReportEvent.reportLandingClick(mBean);
                        break;
                }
            }
        }
        // 统计落地页
        if (htmlEvent.isClosed()) {
            if (mReportEvent != null) {
                // The landing close is reported only for pages opened through the landing path,
                // and the flag is reset so a later close is not counted twice.
                if (isLandingPageSkip) {
                    // 上报
                    mReportEvent.reportLandingClose(mBean);
                }
                isLandingPageSkip = false;
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touch-down and touch-up positions are stored on the ad before normal dispatch,
                // so click reports can include where the user touched. The event is always passed
                // on.
                if (mBean != null) {
                    // 记录按下
                    mBean.setCoordinateXY(event, true);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mBean != null) {
                    mBean.setCoordinateXY(event, false);
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(event);
    }

    /**
     * Lazily creates the shared event, sets the type and posts it on the default EventBus.
     */
    private void sendVideoEventBus(int type) {
        if (callbackEvent == null) {
            callbackEvent = new RewardVideoCallbackEvent();
        }
        callbackEvent.setType(type);
        EventBus.getDefault().post(callbackEvent);
    }
}
