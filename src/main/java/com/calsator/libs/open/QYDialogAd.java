/*
 * Loads an interstitial placement and shows it in DialogAdvertActivity, turning that activity's
 * EventBus events back into QYDialogListener calls. loadAd requests a flash placement and keeps
 * the first FlashBean in mBean. It reports success only if that bean has an image URL; otherwise
 * it reports an ErrorCode. showAd passes mBean to the activity as an extra and registers this
 * object on the default EventBus. onCallEvent then forwards clicks and a single close,
 * unregistering at that close. loadAd and showAd both start with
 * PackageNameChecker.checkPackageName.
 */
package com.calsator.libs.open;

import android.content.Context;
import android.content.Intent;

import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.event.DialogCallbackEvent;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.sdks.PackageNameChecker;
import com.calsator.libs.ui.activity.DialogAdvertActivity;
import com.calsator.libs.util.ErrorCodeMapper;
import com.calsator.libs.util.StringUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class QYDialogAd {

    private String id, key;
    private FlashBean mBean;
    private Context context;
    private QYDialogListener listener;
    private int width, height;

    public QYDialogAd(Context context, String id,String key, QYDialogListener listener) {
        this(context, id,key,listener,0,0);
    }

    /**
     * width and height go to the placement request; the shorter constructor uses 0 for both.
     */
    public QYDialogAd(Context context, String id, String key, QYDialogListener listener, int width, int height){
        this.width = width;
        this.height = height;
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
        // The anonymous callback stores its result in mBean on this object and keeps one event
        // object across its notifications.
        AdRequest.getInstance().requestFlashPlacement(this.id,this.key,this.width,this.height,new RequestCallback() {
            private DialogCallbackEvent eventBean;

            @Override
            public void onSuccess(int reqCode, String result) {
                String message = "无数据";
                List<FlashBean> list = FlashBean.parseJson(result);
                if (null == list || list.isEmpty()) {
                    notifyListener(2, message, ErrorCode.NO_DATA);
                    return;
                }

                mBean = list.get(0);
                // Besides a null element, a bean whose imgUrl is empty per StringUtils.isEmpty
                // also counts as NO_DATA, so onAdSuccess is never sent for an ad without an image
                // URL.
                if (mBean == null || StringUtils.isEmpty(mBean.imgUrl)) {
                    notifyListener(2, message, ErrorCode.NO_DATA);
                    return;
                }

                notifyListener(1, null, null);
            }

            @Override
            public void onError(int reqCode, int code, String message) {
                notifyListener(2, message, ErrorCodeMapper.toErrorCode(code, message));
            }

            // 1：成功，2：失败
            private void notifyListener(int status, String message, ErrorCode error) {
                // onAdError gets the ErrorCode's code and message, not the message argument, so
                // status 2 needs a non-null error while status 1 passes null.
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
     * Set once a close has been forwarded, so repeated close events for one showing reach
     * onAdClose once; showAd clears it for the next showing.
     */
    private boolean isClose = false;

    public void showAd() {
        final ErrorCode error = PackageNameChecker.checkPackageName();
        if (error != null) {
            return;
        }
        Intent intent = new Intent(context, DialogAdvertActivity.class);
        // mBean travels as an intent extra, so the activity shows whatever the latest successful
        // loadAd stored.
        intent.putExtra(DialogAdvertActivity.EXTRA_BEAN, mBean);
        context.startActivity(intent);
        isClose = false;
        // Registers on the default bus once, though showAd may come again before the close that
        // undoes it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    // 4：点击，5：关闭
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onCallEvent(DialogCallbackEvent event) {
        if (event == null || listener == null) {
            return;
        }

        // Runs on the main thread per ThreadMode.MAIN, so listener calls from here happen on the
        // UI thread.
        switch (event.getType()){
            case 4:
                listener.onAdClick();

                break;
            case 5:
                // The first close unregisters this object, so further events from the activity
                // stop arriving until the next showAd registers again.
                if (!isClose) {
                    listener.onAdClose();
                    isClose = true;
                    EventBus.getDefault().unregister(QYDialogAd.this);

                }
                break;
            default:
                break;
        }
    }

}
