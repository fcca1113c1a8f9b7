/*
 * Shows an interstitial image ad: initDialog requests a placement and launches this activity with
 * the first returned bean, which onCreate validates, displays and reports. A tap on the image
 * resolves URL macros and then either calls AdJumper.startAdService with DialogService or tries
 * the deep link before closing; the close button just closes. Progress arrives as EventBus
 * AdvertEvents, and DialogCallbackEvent types are posted for the no-image case, the tap and the
 * close.
 */
package com.calsator.libs.ui.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.DialogCallbackEvent;
import com.calsator.libs.helper.FlashHelper;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.ReportMacros;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.DialogService;
import com.calsator.libs.util.AdJumper;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.StringUtils;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class DialogAdvertActivity extends Activity implements View.OnClickListener {
    public static final String EXTRA_BEAN = "bean";
    private Context mContext;
    private FlashReportEvent mReportEvent;
    private FlashBean mBean;
    private ImageView mIvFlash;
    private ImageView mIvClose;

    /**
     * 获取弹窗广告数据
     */
    public static void initDialog(String placement, String key, Activity activity) {
        initDialog(placement, key, activity, 0, 0);
    }

    /**
     * 获取弹窗广告数据
     */
    public static void initDialog(String placement, String key, Activity activity, int viewWidth, int viewHeight) {
        // Only the first bean of a non-empty parsed list is used; a null or empty list and any
        // request error do nothing, and a bean without imgUrl posts type 2 instead of opening the
        // activity.
        AdRequest.getInstance().requestFlashPlacement(placement, key, viewWidth, viewHeight, new RequestCallback() {
            // Separate from the activity's own event object, and reused and retyped on each post
            // from this callback.
            private DialogCallbackEvent callbackEvent;

            @Override
            public void onSuccess(int reqCode, String body) {
                List<FlashBean> models = FlashBean.parseJson(body);
                if (models != null && !models.isEmpty()) {
                    FlashBean bean = models.get(0);
                    if (StringUtils.isEmpty(bean.imgUrl)) {
                        sendDialogEventBus(2);
                        return;
                    }
                    Intent intent = new Intent(activity, DialogAdvertActivity.class);
                    intent.putExtra(EXTRA_BEAN, bean);
                    activity.startActivity(intent);
                }
            }

            @Override
            public void onError(int reqCode, int code, String msg) {
            }

            private void sendDialogEventBus(int action){
                if (callbackEvent == null){
                    callbackEvent = new DialogCallbackEvent();
                }
                callbackEvent.setType(action);
                EventBus.getDefault().post(callbackEvent);
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.qys_activity_dialog_advert);
        mContext = this;
        init();
        // init may already have called finish; skipping initView and showData then avoids using a
        // missing bean or image URL.
        if (isFinishing()) {
            return;
        }
        initView();
        showData();
    }

    private void init() {
        // Registers before the early finish checks so that onDestroy's unregister always has a
        // matching registration.
        EventBus.getDefault().register(this);
        Intent intent = getIntent();
        mBean = (FlashBean) intent.getSerializableExtra(EXTRA_BEAN);
        if (mBean == null) {
            finish();
            return;
        }

        // Forces advertType to 3 before the tracker is built from it, whatever the intent carried.
        mBean.advertType = 3;
        mReportEvent = new FlashReportEvent(mBean.advertType);
        // A bean with no image URL under getImageUrl's rules also finishes, after the tracker has
        // already been created.
        if (StringUtils.isEmpty(getImageUrl())) {
            finish();
        }
    }

    private void initView() {
        mIvFlash = findViewById(R.id.iv_flash);
        mIvClose = findViewById(R.id.iv_close);
        mIvFlash.setOnClickListener(this);
        mIvClose.setOnClickListener(this);
    }

    private void showData() {
        // The show is reported as soon as loading starts, before the image arrives.
        mReportEvent.reportShow(mBean);
        String imageUrl = getImageUrl();
        Glide.with(this)
                .load(imageUrl)
                .into(new CustomTarget<Drawable>() {
                    @Override
                    public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
                        if (resource == null) {
                            finish();
                            return;
                        }

                        mIvFlash.setImageDrawable(resource);

                        getUiWidthHeight();
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
    }

    /**
     * Prefers imgUrl, falls back to the first imgUrlList entry, and returns null when the bean is
     * missing or both are empty.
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

    private void getUiWidthHeight() {
        // Waits 50 ms on the current thread's looper so the image view has been laid out with its
        // new drawable, then copies its measured size into view_width and view_height.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBean != null) {
                    mBean.view_width = mIvFlash.getMeasuredWidth();
                    mBean.view_height = mIvFlash.getMeasuredHeight();
                    Logger.log("adlog", "插屏广告:width=" + mBean.view_width + ";height=" + mBean.view_height);
                }
            }
        }, 50);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.iv_close) {
            sendDialogEventBus(5);
            finish();
        } else if (id == R.id.iv_flash) {
            bnBusiness();
        }
    }

    /**
     * 根据跳转类型处理
     */
    private void bnBusiness() {
        if (mBean == null || mReportEvent == null) {
            finish();
            return;
        }

        // Macros are resolved against the current bean before either branch below reads ldp or
        // downUrl, and the replaced strings overwrite the originals.
        mBean.ldp = ReportMacros.replaceFlashMacros(mBean.ldp, mBean);
        mBean.downUrl = ReportMacros.replaceFlashMacros(mBean.downUrl, mBean);

        // Type 4 is posted on every tap of the image, before the branch is chosen.
        sendDialogEventBus(4);

        // When FlashHelper accepts the bean, the click is reported and the ad goes to
        // DialogService; otherwise bnFlash takes the deep-link path.
        if (FlashHelper.isFlashValid(mBean)){
            mReportEvent.reportClick(mBean);
            AdJumper.startAdService(mContext, mBean, mReportEvent, DialogService.class);
            sendDialogEventBus(5);
            finish();
        } else {
            bnFlash();
        }
    }

    private void bnFlash(){
        if (mBean == null || mReportEvent == null) {
            finish();
            return;
        }

        // The click is reported before the deep-link attempt; whichever branch runs, type 5 is
        // posted and the activity finishes.
        mReportEvent.reportClick(mBean);
        if (AdJumper.openDeepLink(mContext, mBean.deepLink)) {
            AdJumper.openAdByUiType(mContext, mBean, mReportEvent, DialogService.class);
            if (!StringUtils.isEmpty(mBean.deepLink)) {
                mReportEvent.reportDeeplinkFail(mBean);
            }
        } else {
            mReportEvent.reportDeeplinkSuccess(mBean);
        }
        sendDialogEventBus(5);
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Type 5 is posted on every destroy, including the early finishes from init.
        sendDialogEventBus(5);
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        // Only type 3 events are used, with their data passed to markProgress; when init finished
        // early for a missing bean, the tracker is null and events are ignored.
        if (event == null || mReportEvent == null) {
            return;
        }
        switch (event.getType()) {
            case 3:
                mReportEvent.markProgress(event.getData());
                break;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Down and up positions go onto the bean before normal dispatch, so they are set by the
        // time the image's click handler runs and bnBusiness resolves macros.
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
     * Reuses one DialogCallbackEvent for every post and overwrites its type, so a subscriber that
     * keeps the object sees the latest type.
     */
    private void sendDialogEventBus( int action){
        if (callbackEvent == null){
            callbackEvent = new DialogCallbackEvent();
        }
        callbackEvent.setType(action);
        EventBus.getDefault().post(callbackEvent);
    }

    private DialogCallbackEvent callbackEvent;
}
