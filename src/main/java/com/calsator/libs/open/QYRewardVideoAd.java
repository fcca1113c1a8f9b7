/*
 * Loads a rewarded video and plays it in VideoActivity, turning that activity's EventBus events
 * into QYRewardVideoListener calls. loadAd requests a video without any size, keeps the first
 * VideoBean in mBean and reports success or an ErrorCode. showAd starts the activity with mBean
 * and the callback user type, then registers this object on the default bus. onCallEvent forwards
 * clicks, playback completion and one close, and unregisters at that close. loadAd and showAd both
 * start with PackageNameChecker.checkPackageName.
 */
package com.calsator.libs.open;

import android.content.Context;
import android.content.Intent;

import com.calsator.libs.bean.VideoBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.event.RewardVideoCallbackEvent;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.sdks.PackageNameChecker;
import com.calsator.libs.ui.activity.VideoActivity;
import com.calsator.libs.util.ErrorCodeMapper;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 激励视频广告
 */
public class QYRewardVideoAd {

    /**
     * id and key are the only request parameters here; this placement sends no width or height.
     */
    private String id, key;
    private VideoBean mBean;
    private Context context;
    private QYRewardVideoListener listener;


    public QYRewardVideoAd(Context context, String id,String key, QYRewardVideoListener listener) {
        this.context = context;
        this.id = id;
        this.key = key;
        this.listener = listener;
    }

    public void loadAd() {
        final ErrorCode error = PackageNameChecker.checkPackageName();
        if (error != null) {
            if (listener != null) {
                listener.onAdError(error.getCode(), error.getMessage());
            }
            return;
        }
        AdRequest.getInstance().requestVideo(this.id, this.key, new RequestCallback() {
            private RewardVideoCallbackEvent eventBean;

            @Override
            public void onSuccess(int reqCode, String result) {
                String message = "无数据";
                List<VideoBean> videoBeanList = VideoBean.parseJson(result);
                // A null or empty list, or a null first element, becomes NO_DATA; further videos
                // in the response are not kept.
                if (null == videoBeanList || videoBeanList.isEmpty()) {
                    notifyListener(2, message, ErrorCode.NO_DATA);
                    return;
                }

                mBean = videoBeanList.get(0);
                if (mBean == null) {
                    notifyListener(2, message, ErrorCode.NO_DATA);
                    return;
                }

                notifyListener(1, null, null);
            }

            @Override
            public void onError(int reqCode, int code, String message) {
                // ErrorCodeMapper turns the raw failure code and message into the reported
                // ErrorCode.
                notifyListener(2, message, ErrorCodeMapper.toErrorCode(code,message));
            }

            // 1：成功，2：失败
            private void notifyListener(int status, String message, ErrorCode error) {
                // error is read only for status 2, so the success path passes null; the listener
                // gets the ErrorCode's message rather than the message argument.
                if (listener == null) {
                    return;
                }

                if (eventBean == null) {
                    eventBean = new RewardVideoCallbackEvent();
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
     * Guards onAdClose so repeated close events for one showing call it once; showAd resets it.
     */
    private boolean isClose = false;

    public void showAd() {
        final ErrorCode error = PackageNameChecker.checkPackageName();
        if (error != null) {
            return;
        }
        Intent intent = new Intent(context, VideoActivity.class);
        // mBean is passed as an extra, so the activity plays whatever the latest successful loadAd
        // stored.
        intent.putExtra(VideoActivity.EXTRA_BEAN, mBean);
        intent.putExtra(VideoActivity.EXTRA_USER_TYPE, VideoActivity.VALUE_USER_TYPE_CALLBACK);
        context.startActivity(intent);
        isClose = false;
        // Registers once, though showAd may come again before the first close event undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    // 4：点击，5：关闭，6：播放完成
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(RewardVideoCallbackEvent event) {
        // Delivered on the main thread. Events arrive only while this object is registered, which
        // is from showAd until the first forwarded close.
        if (event == null || listener == null) {
            return;
        }

        switch (event.getType()){
            case 4:
                listener.onAdClick();

                break;
            case 5:
                if (!isClose) {
                    listener.onAdClose();
                    isClose = true;
                    EventBus.getDefault().unregister(QYRewardVideoAd.this);

                }
                break;
            // Completion is forwarded whenever it arrives while this object is registered,
            // independent of isClose; once a close has unregistered this object, no later
            // completion is delivered.
            case 6:
                listener.onAdVideoCompletion();
                break;
            default:
                break;
        }
    }


}
