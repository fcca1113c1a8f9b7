/*
 * Shows one feed ad that this view renders itself. It gets the ad either from a placement request,
 * taking the first parsed bean, or from a bean passed to showAd. It then reports the show,
 * inflates one of four layouts chosen by creative type and loads the images through Glide. For the
 * three-image and big-image layouts, maps keyed by the group's URL list track which loads are
 * pending, done or failed, and a QYMediaListenerExtend is told the outcome when the last load
 * ends. Touch positions are stored on the bean while touches pass through, and bnBusiness uses the
 * bean's data to choose between a video, a flash download, a deep link or the UI-type landing
 * flow. EventBus events received while attached advance the report progress, and the height
 * helpers give callers an estimate of the ad's size.
 */
package com.calsator.libs.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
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
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.calsator.libs.R;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.helper.FlashHelper;
import com.calsator.libs.event.AdvertEvent;
import com.calsator.libs.event.MediaVideoEvent;
import com.calsator.libs.open.QYMediaListener;
import com.calsator.libs.open.QYMediaListenerExtend;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.report.ReportMacros;
import com.calsator.libs.request.AdRequest;
import com.calsator.libs.request.RequestCallback;
import com.calsator.libs.service.MediaService;
import com.calsator.libs.util.AdJumper;
import com.calsator.libs.util.ErrorCodeMapper;
import com.calsator.libs.util.Logger;
import com.calsator.libs.util.ScreenUtils;
import com.calsator.libs.util.StringUtils;
import com.calsator.libs.util.TimeFormatter;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 描述：信息流广告自渲染方式
 */

public class MediaAdViewOwn extends LinearLayout implements View.OnClickListener, RequestCallback {

    public static final String TAG = MediaAdViewOwn.class.getName();

    /**
     * The ad being shown, set by showAd or by the first parsed result of a request. The renderers,
     * the click flow and touch tracking read it; the click flow and touch tracking do nothing
     * while it is null, and showData reports NO_DATA.
     */
    private FlashBean mBean;
    private Context mContext;
    /**
     * Reports show, click, deep-link and progress for mBean and is built with advertType 5. showAd
     * keeps an existing one, while each request success replaces it.
     */
    private FlashReportEvent mReportEvent;
    /**
     * Receives the ad callbacks, and each call to start or showAd replaces it. Every notify helper
     * skips when it is null, and only a QYMediaListenerExtend also gets the image-load outcome.
     */
    private QYMediaListener mListener;

    public static final int FEED_IMG_SIZE_ONE = 1;
    public static final int FEED_IMG_SIZE_THREE = 3;

    /**
     * This constructor stores the context directly instead of through initView, and the EventBus
     * registration still follows from attaching.
     */
    public MediaAdViewOwn(Context context) {
        super(context);
        this.mContext = context;
    }

    public MediaAdViewOwn(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    @RequiresApi(api = Build.VERSION_CODES.HONEYCOMB)
    public MediaAdViewOwn(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
    }

    // Registered while attached, whichever constructor made the view.
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getDefault().register(this);
    }

    /**
     * Unregistering here pairs with the registration on attach, so progress events stop reaching a
     * detached view; a view that is attached again registers anew.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getDefault().unregister(this);
    }

    /**
     * 1、广告请求
     * @param placementId 广告位id
     * @param adsToken token
     * @param listener 监听器
     */
    public void start(String placementId, String adsToken, QYMediaListener listener) {
        mListener = listener;
        // The request passes 0 for both image size and height, and this view is the callback, so
        // onSuccess or onError follows.
        AdRequest.getInstance().requestFlashPlacement(placementId, adsToken, 0, 0,this);
    }

    /**
     * With isSelfvideo set and a bean already held, the ad is drawn again from that bean without a
     * request, onAdReady reaches the newly set listener, and getUiWidthHeight is not rerun. In
     * every other case feedImgSize and feedImgH go to the request unchanged.
     */
    public void start(String placementId, String adsToken, QYMediaListener listener, boolean isSelfvideo,int feedImgSize,int feedImgH) {
        mListener = listener;

        if(isSelfvideo){
            if(mBean == null){
                AdRequest.getInstance().requestFlashPlacement(placementId, adsToken, feedImgSize,feedImgH,this);
            }else{
                showData();
            }
        }else{
            AdRequest.getInstance().requestFlashPlacement(placementId, adsToken, feedImgSize,feedImgH,this);
        }
    }

    /**
     * 直接传入bean展示广告
     * @param bean 返回的数据
     * @param listener 监听
     */
    public void showAd(FlashBean bean, QYMediaListener listener) {
        // The listener and bean are replaced first, so a null bean still reports NO_DATA to the
        // new listener and clears the old bean.
        mListener = listener;
        mBean = bean;
        if(mBean == null){
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }

        // The value 5 matches the only AdvertEvent type that onAdvertEvent accepts. The report
        // event is created only when none exists, so showing a second bean reuses the first one.
        mBean.advertType = 5;
        if(mReportEvent == null){
            mReportEvent = new FlashReportEvent(mBean.advertType);
        }
        // Rendering comes first; getUiWidthHeight then waits 50 ms so the freshly inflated views
        // can be measured before their size is read.
        showData();
        getUiWidthHeight();
    }

    @Override
    public void onSuccess(int reqId, String responseString) {
        // Only the first parsed bean is used. A null or empty list reports NO_DATA and leaves any
        // previous bean in place.
        List<FlashBean> beanList = FlashBean.parseJson(responseString);
        if (beanList == null || beanList.isEmpty()) {
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }
        mBean = beanList.get(0);
        mBean.advertType = 5;
        // A new report event is made for each response, unlike showAd, which keeps an existing
        // one.
        mReportEvent = new FlashReportEvent(mBean.advertType);
        showData();
        getUiWidthHeight();
    }

    @Override
    public void onError(int reqId, int errorCode, String message) {
        // The raw request code and message are mapped to an ErrorCode before the listener sees
        // them.
        onErrorListener(ErrorCodeMapper.toErrorCode(errorCode, message));
    }

    /**
     * 延迟获取控件测量的宽高
     */
    private void getUiWidthHeight(){
        // new Handler() binds to the calling thread's Looper, so the caller needs one, normally
        // the main thread. After 50 ms the current measured size is written into the bean, and it
        // is 0 if no measure pass has run yet. The null check covers a showAd(null) made in
        // between.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if(mBean != null){
                    mBean.view_width = getMeasuredWidth();
                    mBean.view_height = getMeasuredHeight();
                    Logger.debug("mediaLog","信息流广告:width="+mBean.view_width+";height="+mBean.view_height);
                }
            }
        }, 50);
    }
    /**
     * 2、渲染界面
     */
    private void showData() {
        // onAdReady and the show report fire before the layout is inflated and before any image
        // loads. mReportEvent must already exist: both showAd and onSuccess create it before
        // calling here, and the cached branch of start runs only with a bean set by one of them.
        if (mBean == null) {
            onErrorListener(ErrorCode.NO_DATA);
            return;
        }
        onReadyListener();
        mReportEvent.reportShow(mBean);
        loadLayoutView(mBean.creativeType);
    }

    /**
     * 3、点击处理
     * @param v 每个组件设置了监听，所以才有这个v
     */
    @Override
    public void onClick(View v) {
        // A tap on layout_main arrives here but does nothing. The click flow runs only when a
        // caller invokes bnBusiness with the coordinates, and only iv_close leads to onAdClose.
        int i = v.getId();
        if (i == R.id.layout_main) {

        } else if (i == R.id.iv_close) {
            bnClose();

        }
    }

    /**
     * 4、关闭处理
     */
    private void bnClose() {
        onCloseListener();
    }

    /**
     * 5、业务逻辑
     */
    public void bnBusiness(float window_down_x, float window_down_y, float window_up_x, float window_up_y) {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        // The window and the view coordinates get the same four values, so macros for either
        // receive identical numbers.
        mBean.window_down_x =window_down_x;
        mBean.window_down_y =window_down_y;
        mBean.window_up_x =window_up_x;
        mBean.window_up_y =window_up_y;

        mBean.view_down_x =window_down_x;
        mBean.view_down_y =window_down_y;
        mBean.view_up_x =window_up_x;
        mBean.view_up_y =window_up_y;

        // Macros are replaced after the coordinates are stored, since the substitution reads them
        // from the bean. The replaced strings overwrite ldp and downUrl on the bean.
        mBean.ldp = ReportMacros.replaceFlashMacros(mBean.ldp, mBean);
        mBean.downUrl = ReportMacros.replaceFlashMacros(mBean.downUrl, mBean);
        // The listener hears of the click before any navigation starts.
        onClickListener();

        // A video creative with a non-empty video URL takes the video path. Every other case tries
        // the flash download first and falls back to bnAdvert.
        if (mBean.creativeType == 8 && !StringUtils.isEmpty(mBean.videoUrl)) {
            mReportEvent.reportClick(mBean);
            AdJumper.openVideoAd(mContext, mBean, mReportEvent);
        }else {
            /**
             * 如果没有获取到下载信息，则走广告中定义的流程
             */
            if (FlashHelper.isFlashValid(mBean)) {
                mReportEvent.reportClick(mBean);
                // On success the bean is replaced by the filled result of fillFlashBean before the
                // service starts with it. On failure the ad's own flow in bnAdvert runs.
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
    }

    /**
     * 走广告中定义的流程处理
     */
    private void bnAdvert() {
        if (mBean == null || mReportEvent == null) {
            return;
        }
        // Reached both directly from bnBusiness and from the flash fetch failure callback.
        mReportEvent.reportClick(mBean);
        // Deep-link failure is reported only when deepLink is non-empty, since openDeepLink also
        // returns true when none was given.
        if (AdJumper.openDeepLink(mContext, mBean.deepLink)) {
            // A true result means no deep link was opened, so the landing flow chosen by UI type
            // runs instead. A false result means the deep link opened, and that counts as success.
            AdJumper.openAdByUiType(mContext,mBean, mReportEvent,MediaService.class);
            if(!StringUtils.isEmpty(mBean.deepLink)){
                mReportEvent.reportDeeplinkFail(mBean);
            }
        }else{
            mReportEvent.reportDeeplinkSuccess(mBean);
        }
    }

    /**
     * 获取Url
     * @return null or 资源
     */
    private String getImageUrl(FlashBean bean) {
        // Prefers the single imgUrl and then the first entry of imgUrlList, with an empty imgUrl
        // counting as missing. For example, an empty imgUrl with a list of two URLs yields the
        // first list URL, and neither present yields null.
        if (bean == null) {
            return  null;
        }
        if(!StringUtils.isEmpty(bean.imgUrl)){
            return bean.imgUrl;
        }else if(bean.imgUrlList != null && bean.imgUrlList.size() > 0){
            return bean.imgUrlList.get(0);
        }
        return null;
    }

    /**
     * 失败监听
     * @param error error
     */
    private void onErrorListener(ErrorCode error) {
        // Errors go only to the current listener; with none set, the error is dropped.
        if (mListener != null) {
            mListener.onAdError(error.getCode(), error.getMessage());
        }
    }

    /**
     * 就绪监听接口
     */
    private void onReadyListener() {
        if (mListener != null) {
            mListener.onAdReady();
        }
    }

    /**
     * 点击监听接口
     */
    private void onClickListener() {
        if (mListener != null) {
            mListener.onAdClick();
        }
    }

    /**
     * 关闭监听接口
     */
    private void onCloseListener() {
        if (mListener != null) {
            mListener.onAdClose();
        }
    }

    /**
     * Runs on the main thread while attached. Only events of type 5, the advertType every bean
     * here is given, advance the report progress with the event's data.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onAdvertEvent(AdvertEvent event) {
        if (event == null || mReportEvent == null) {
            return;
        }
        if (event.getType() != 5) {
            return;
        }
        mReportEvent.markProgress(event.getData());
    }

    /**
     * Video events are not filtered by type; each one received while attached advances the
     * progress by its event type, once a report event exists.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onVideoEvent(MediaVideoEvent event) {
        if (event == null || mReportEvent == null) {
            return;
        }
        mReportEvent.markProgress(event.getEventType());
    }

    /**
     * Down and up positions are stored on the bean before the children see the event, so they are
     * already recorded when a child's click listener runs. getAction is compared without masking,
     * so extra fingers' pointer events fall to default. The event always goes on to super.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mBean != null) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mBean.setCoordinateXY(ev,true);
                    break;
                case MotionEvent.ACTION_UP:
                    mBean.setCoordinateXY(ev,false);
                    break;
                case MotionEvent.ACTION_MOVE:
                case MotionEvent.ACTION_CANCEL:
                default:
                    break;

            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 横幅  竖版大图 纯图 视频广告
     * @param creativeType creativeType
     */
    private void loadLayoutView(int creativeType) {
        // Clearing the children first lets a second render replace the first layout instead of
        // adding a second copy below it.
        removeAllViews();
        switch (creativeType) {
            // inflate with attachToRoot true adds the layout to this view and returns this view,
            // so each renderer searches the whole view for its ids. Type 5 is three images, 7 a
            // small image with text, 8 video, and any other value the big image.
            case 5:
                uiLayoutArrayPic(LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_array_pic, this, true),creativeType);
                break;
            case 7:
                uiLayoutSmallPic(LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_small_pic, this, true),creativeType);
                break;
            case 8:
                uiLayoutVideo(LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_video, this, true));
                break;
            default:
                uiLayoutBigPic(LayoutInflater.from(mContext).inflate(R.layout.qys_item_media_big_pic, this, true),creativeType);
                break;
        }
    }

    /**
     * 三图广告
     */
    private void uiLayoutArrayPic(final View view, final int creativeType) {
        View layoutMain = view.findViewById(R.id.layout_main);
        TextView tvTitle = view.findViewById(R.id.tv_title);
        ImageView ivPic1 = view.findViewById(R.id.iv_pic1);
        ImageView ivPic2 = view.findViewById(R.id.iv_pic2);
        ImageView ivPic3 = view.findViewById(R.id.iv_pic3);
        TextView tvLabel = view.findViewById(R.id.tv_label);
        ImageButton ivClose = view.findViewById(R.id.iv_close);

        ivClose.setOnClickListener(this);
        layoutMain.setOnClickListener(this);

        if (mBean == null) {
            return;
        }

        tvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        tvLabel.setText(StringUtils.nullToEmpty(mBean.description));

        List<String> imgUrlList = mBean.imgUrlList;
        // With fewer than three URLs the image views stay empty and no load outcome reaches the
        // extended listener. With more, only the first three are loaded.
        if(null != imgUrlList && imgUrlList.size()>=3){

            // The keys are copies of the URL list. List equality is by content, so each
            // CustomImgTarget's own copy finds the same entries.
            mAdSuccessedImgUrlsMap.put(new ArrayList<>(imgUrlList),new ArrayList<>());
            mAdFailedImgUrlsMap.put(new ArrayList<>(imgUrlList),new ArrayList<>());
            // The drawable list starts out held only weakly, so it may be collected before the
            // first load ends; the targets create a new one if so.
            mAdSuccessedDrawablesMap.put(new ArrayList<>(imgUrlList),new WeakReference<List<Drawable>>(new ArrayList<Drawable>()));
            // Each URL maps to the shared pending list, a copy of the bean's imgUrlList, which stays
            // whole for a later showing. Each finished load removes its URL, so an empty list means
            // all three loads have ended, for example 3 to 2 to 1 to 0.
            // A load from Glide's memory ends inside thumbImg and shrinks the pending list at once.
            List<String> urls = new ArrayList<>(imgUrlList);
            List<String> pendingUrls = new ArrayList<>(imgUrlList);
            // Each URL is registered just before its load starts, because a load served from
            // memory looks its URL up at once.
            mAdImgsMap.put(urls.get(0),pendingUrls);
            //加载图片
            thumbImg(urls, urls.get(0), ivPic1, creativeType);
            mAdImgsMap.put(urls.get(1),pendingUrls);
            thumbImg(urls, urls.get(1), ivPic2, creativeType);
            mAdImgsMap.put(urls.get(2),pendingUrls);
            thumbImg(urls, urls.get(2), ivPic3, creativeType);

        }
    }

    /**
     * For each URL group, this view's measured width and height, taken at a successful load and
     * taken again while either side is not above 0.
     */
    private Map<List<String> ,int[]> mAdViewMeasuredWHMap = new ConcurrentHashMap<>();
    /**
     * Maps each URL to its group's pending list, the URLs whose loads have not yet ended. A
     * group's URLs share one list, so a removal through one URL is seen through the others.
     */
    private Map<String,List<String>> mAdImgsMap = new ConcurrentHashMap<>();
    /**
     * For each URL group, the URLs that loaded, in order of completion; filled only when the
     * listener is a QYMediaListenerExtend.
     */
    private Map<List<String> ,List<String>> mAdSuccessedImgUrlsMap = new ConcurrentHashMap<>();
    /**
     * For each URL group, the URLs that failed, in order of completion; filled on every failure,
     * whatever the listener type.
     */
    private Map<List<String> ,List<String>> mAdFailedImgUrlsMap = new ConcurrentHashMap<>();
    /**
     * For each URL group, the loaded drawables. The list is held through a weak reference, so it
     * may be collected between loads, while each drawable is also held by its ImageView.
     */
    private Map<List<String> ,WeakReference<List<Drawable>>> mAdSuccessedDrawablesMap = new ConcurrentHashMap<>();

    /**
     * Glide target for one image of a group. It shows the result, updates the shared maps and,
     * when it empties the group's pending list, sends the outcome to a QYMediaListenerExtend.
     */
    private class CustomImgTarget extends CustomTarget<Drawable> {
        private String  imgStr;
        private ImageView imageView;
        private List<String> imgUrls;
        private int creativeType;

        CustomImgTarget(List<String> imgUrls,String imgStr,ImageView imageView,int creativeType){
            // The copy keeps this key fixed while the pending list, a separate list, shrinks.
            this.imgUrls = new ArrayList<>(imgUrls);
            this.imgStr = imgStr;
            this.imageView = imageView;
            this.creativeType = creativeType;
        }

        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
            // The image is shown for every listener. The bookkeeping below runs only for an
            // extended listener and a URL that is still registered as pending.
            imageView.setImageDrawable(resource);

            if(null != mListener && mListener instanceof QYMediaListenerExtend && null != mAdImgsMap.get(imgStr)){
                // This local imgUrls is the group's pending list and shadows the field; the field,
                // used as this.imgUrls, stays the group key.
                List<String> imgUrls = mAdImgsMap.get(imgStr);
                if(null != imgUrls && imgUrls.size()>0){
                    imgUrls.remove(imgStr);
                    WeakReference<List<Drawable>> drawableListWeakReference = mAdSuccessedDrawablesMap.get(this.imgUrls);
                    // A missing or collected list is replaced by a new one, which then holds this
                    // drawable and any later ones.
                    if(null == drawableListWeakReference){
                        drawableListWeakReference = new WeakReference<>(new ArrayList<>());
                    }
                    List<Drawable> drawableList = drawableListWeakReference.get();
                    if(null == drawableList){
                        drawableList = new ArrayList<>();
                        drawableListWeakReference = new WeakReference<>(drawableList);
                    }
                    drawableList.add(resource);
                    mAdSuccessedDrawablesMap.put(this.imgUrls,drawableListWeakReference);
                    //图片加载成功传递给external
                    List<String> imgSuccessedUrls = mAdSuccessedImgUrlsMap.get(this.imgUrls);
                    if(null == imgSuccessedUrls){
                        imgSuccessedUrls = new ArrayList<>();
                    }
                    imgSuccessedUrls.add(imgStr);
                    mAdSuccessedImgUrlsMap.put(this.imgUrls,imgSuccessedUrls);

                    // The size is captured at a success and kept unless a side was not above 0.
                    // For example, a pair of 0 and 0 read before layout is replaced by the real
                    // measured size at the next success.
                    int[] viewMeasureWs = mAdViewMeasuredWHMap.get(this.imgUrls);
                    if(null == viewMeasureWs || viewMeasureWs[0]<=0 || viewMeasureWs[1] <=0){
                        viewMeasureWs = new int[]{getMeasuredWidth(), getMeasuredHeight()};
                        mAdViewMeasuredWHMap.put(this.imgUrls,viewMeasureWs);
                    }

                    Logger.info(TAG,"onResourceReady viewMeasureW: "+viewMeasureWs[0]);
                    Logger.info(TAG,"onResourceReady viewMeasureH: "+viewMeasureWs[1]);
                    // Only the load that empties the pending list calls onAdViewLoadSuccess. It
                    // passes the failed URLs recorded so far, an empty list when none failed.
                    if(imgUrls.size()<=0){

                        ((QYMediaListenerExtend)mListener).onAdViewLoadSuccess(creativeType,drawableListWeakReference,viewMeasureWs,imgSuccessedUrls,mAdFailedImgUrlsMap.get(this.imgUrls));
                    }

                }
            }

        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
            Logger.debug("onLoadCleared","placeholder: "+placeholder);
            // When Glide clears the target, the placeholder, possibly null, replaces the image, so
            // the view stops showing a drawable Glide has released.
            imageView.setImageDrawable(placeholder);
        }

        @Override
        public void onLoadFailed(@Nullable Drawable errorDrawable) {
            // CustomTarget's own handling runs first, and then the fixed failure icon is shown
            // whatever errorDrawable was.
            super.onLoadFailed(errorDrawable);

            imageView.setImageResource(R.drawable.qys_ic_loading_fail);

            // The failure is recorded before the listener check, so failed URLs build up for any
            // listener. Here imgUrls is still the field, the group key.
            List<String> imgFailedUrls = mAdFailedImgUrlsMap.get(imgUrls);
            if(null == imgFailedUrls){
                imgFailedUrls = new ArrayList<>();
            }
            imgFailedUrls.add(imgStr);
            mAdFailedImgUrlsMap.put(imgUrls,imgFailedUrls);

            if(null != mListener && mListener instanceof QYMediaListenerExtend && null != mAdImgsMap.get(imgStr)){
                List<String> imgUrls = mAdImgsMap.get(imgStr);
                if(null != imgUrls && imgUrls.size()>0){
                    imgUrls.remove(imgStr);
                    List<String> imgSuccessedUrls = mAdSuccessedImgUrlsMap.get(this.imgUrls);
                    // When this failure ends the group, the outcome is a success if any image
                    // loaded and a failure only if none did. For example, with three images where
                    // two load and one fails last, onAdViewLoadSuccess gets two URLs in the
                    // success list and one in the failed list.
                    if(imgUrls.size()<=0){

                        // The size is stored only on the success path, so here it stays null
                        // unless an earlier success for the same URLs stored it.
                        int[] viewMeasureWs = mAdViewMeasuredWHMap.get(this.imgUrls);
                        if(null != viewMeasureWs){
                            Logger.info(TAG,"onLoadFailed viewMeasureW: "+viewMeasureWs[0]);
                            Logger.info(TAG,"onLoadFailed viewMeasureH: "+viewMeasureWs[1]);
                        }
                        if(null != imgSuccessedUrls && imgSuccessedUrls.size()>0){

                            ((QYMediaListenerExtend)mListener).onAdViewLoadSuccess(creativeType,mAdSuccessedDrawablesMap.get(this.imgUrls),viewMeasureWs,imgSuccessedUrls,imgFailedUrls);
                        }else{
                            ((QYMediaListenerExtend)mListener).onAdViewLoadFailed(creativeType,errorDrawable,viewMeasureWs,imgFailedUrls);
                        }
                    }else{

                        // With loads still pending, each remaining URL is mapped again to the same
                        // pending list.
                        for(String url : imgUrls){

                            mAdImgsMap.put(url,imgUrls);
                        }
                    }

                }
            }

        }
    }

    private void thumbImg(List<String> imgUrls, String imgStr, ImageView imageView, int creativeType) {
        // Glide is bound to this view, and RGB_565 decoding uses two bytes per pixel with no alpha
        // channel. A CustomTarget built without a size asks Glide for the image at its original
        // dimensions.
        Glide.with(this)
                .load(imgStr).format(DecodeFormat.PREFER_RGB_565)
                .into(new CustomImgTarget(imgUrls,imgStr,imageView,creativeType));
    }

    /**
     * 大图
     */
    private void uiLayoutBigPic(final View view, final int creativeType) {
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

        // FIT_XY stretches the image to the view's bounds in both directions, ignoring its aspect
        // ratio.
        ivPic.setScaleType(ImageView.ScaleType.FIT_XY);
        tvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        tvLabel.setText(StringUtils.nullToEmpty(mBean.description));
        String imgStr = getImageUrl(mBean);
        // An ad without any image URL shows its texts only, since ConcurrentHashMap throws
        // NullPointerException on a null key.
        if (imgStr == null) {
            return;
        }
        // A one-URL group: the single load takes its pending list from 1 to 0, so that load's
        // result alone decides the outcome.
        List<String> imgUrls = new ArrayList<>();
        imgUrls.add(imgStr);
        // The list registered as pending is also the list handed to thumbImg. The target copies
        // it, so the group key it holds does not shrink.
        mAdImgsMap.put(imgStr,imgUrls);
        mAdSuccessedDrawablesMap.put(new ArrayList<>(imgUrls),new WeakReference<List<Drawable>>(new ArrayList<Drawable>()));
        mAdSuccessedImgUrlsMap.put(new ArrayList<>(imgUrls),new ArrayList<>());
        mAdFailedImgUrlsMap.put(new ArrayList<>(imgUrls),new ArrayList<>());
        thumbImg(imgUrls, imgUrls.get(0), ivPic, creativeType);
    }

    /**
     * 图文广告
     */
    private void uiLayoutSmallPic(final View view, final int creativeType) {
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

        // Loaded straight into the view with no custom target, so no load outcome reaches an
        // extended listener for this creative type.
        Glide.with(this)
                .load(getImageUrl(mBean))
                .into(ivPic);
    }

    /**
     * 视频广告
     */
    private void uiLayoutVideo(View v) {
        View layoutMain = v.findViewById(R.id.layout_main);
        TextView tvTitle = v.findViewById(R.id.tv_title);
        ImageView ivPic = v.findViewById(R.id.iv_pic);
        TextView tvLabel = v.findViewById(R.id.tv_label);
        ImageButton ivClose = v.findViewById(R.id.iv_close);
        TextView tvTime = v.findViewById(R.id.tv_time);

        ivClose.setOnClickListener(this);
        layoutMain.setOnClickListener(this);

        if (mBean == null) {
            return;
        }

        tvTime.setText(TimeFormatter.formatTime(mBean.videoDuration));
        tvTitle.setText(StringUtils.nullToEmpty(mBean.title));
        tvLabel.setText(StringUtils.nullToEmpty(mBean.description));

        // The cover comes from videoCoverUrl rather than getImageUrl and, as with the small image,
        // its load sends no outcome to the listener.
        Glide.with(this)
                .load(mBean.videoCoverUrl)
                .into(ivPic);
    }

    /**
     * Height measure mode from the latest onMeasure; the shown code reads it only to pick a debug
     * message.
     */
    private int mode;
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The size itself comes from LinearLayout's measuring, and the branches below only log
        // which height mode the parent gave.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        //获取高的模式
        mode = MeasureSpec.getMode(heightMeasureSpec);
        if (mode == MeasureSpec.AT_MOST) {
            //wrap_content
            Logger.debug("mediaAdView", "onMeasure:wrap_content");
        } else if (mode == MeasureSpec.EXACTLY) {
            // match_parent , accurate
            Logger.debug("mediaAdView", "onMeasure:match_parent或固定高度");
        } else if (mode == MeasureSpec.UNSPECIFIED) {
            //unspecified
            Logger.debug("mediaAdView", "onMeasure:未知");
        } else {
            Logger.debug("mediaAdView", "onMeasure:以上都不是");
        }
    }

    /**
     * The height estimate that getViewHeight returns; it is 0 until getAdHeight or
     * getBitmapUrlHeight sets it.
     */
    private int mBitmapUrlHeight = 0;
    public void getBitmapUrlHeight(String url){
        // The base is set at once, so getViewHeight returns it until the bitmap arrives, and Glide
        // is bound to the stored context rather than the view. For example, if the base converts
        // to 165 px and the bitmap is 400 px high, the estimate becomes 565.
        final int baseHeight = ScreenUtils.dpToPx(55);
        mBitmapUrlHeight = baseHeight;
        Glide.with(mContext)
                .asBitmap()
                .load(url)
                .into(new SimpleTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
                        // The bitmap height is in source pixels and is not scaled to the view
                        // width. It is added to the base, so a second call's load adds no more.
                        mBitmapUrlHeight = baseHeight + resource.getHeight();
                    }
                });
    }
    /**
     * Returns the current estimate. After getAdHeight for a big image or video, this may still be
     * the 55 dp base if the bitmap has not arrived yet.
     */
    public int getViewHeight(){
        return mBitmapUrlHeight;
    }
    public void getAdHeight(FlashBean bean){
        if(bean == null){
            return;
        }
        // Types 5 and 7 get fixed heights of 135 dp and 100 dp at once, while other types wait for
        // the bitmap. For video that bitmap comes from getImageUrl, which reads imgUrl or
        // imgUrlList, not videoCoverUrl, and it may be null.
        int type = bean.creativeType;
        Logger.debug("mediaAdView", "onMeasure:type" + type);
        switch (type) {
            case 5:
                //三图
                mBitmapUrlHeight = ScreenUtils.dpToPx(135);
                break;
            case 7:
                //图文
                mBitmapUrlHeight = ScreenUtils.dpToPx(100);
                break;
            default:
                //大图、视频
                getBitmapUrlHeight(getImageUrl(bean));
                break;
        }
    }
}
