/*
 * Routes an ad click. openDeepLink tries a deepLink and tells the caller whether to go on,
 * openAdByUiType picks download, landing page or both from the bean's UI type, and startAdService
 * and openVideoAd start the download service or the video activity. startAdService calls itself: a
 * bean that FlashHelper finds valid is fetched first and the filled bean is passed back in, so the
 * filled bean must no longer pass that check, or fetching would repeat. Activities are started
 * with FLAG_ACTIVITY_NEW_TASK, so the Application context works.
 */
package com.calsator.libs.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.calsator.libs.bean.AdvertModel;
import com.calsator.libs.bean.FlashBean;
import com.calsator.libs.helper.FlashHelper;
import com.calsator.libs.report.FlashReportEvent;
import com.calsator.libs.ui.activity.AdMediaVideoActivity;
import com.calsator.libs.ui.activity.WebAdActivity;

/**
 * 广告点击跳转：deepLink、落地页、下载、视频页
 */
public class AdJumper {
    private static final String TAG = "AdJumper";

    /**
     * 打开deepLink
     *
     * @return false：deepLink已被其它应用打开；true：没有deepLink或无法打开，继续正常跳转
     */
    public static boolean openDeepLink(Context context, String deepLink) {
        if (StringUtils.isEmpty(deepLink)) {
            return true;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(deepLink));
            // NEW_TASK lets a context that is not an activity, such as the Application, start it.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking for a handler first means a link no app can open returns true instead of
            // throwing.
            if (intent.resolveActivity(context.getPackageManager()) == null) {
                Logger.log(TAG, "deepLink无应用可打开:" + deepLink);
                return true;
            }
            context.startActivity(intent);
            return false;
        } catch (Exception e) {
            Logger.log(TAG, "deepLink打开失败:" + e.getMessage());
            return true;
        }
    }

    /**
     * 根据UI类型跳转：1-下载，2-落地页，3-下载&落地页，0-不跳转
     */
    public static void openAdByUiType(Context context, FlashBean bean, FlashReportEvent reportEvent, Class<?> serviceClass) {
        // UI types other than 1, 2 and 3 fall to the default branch and do nothing.
        switch (bean.getUiType()) {
            case 1:// 下载
                startAdService(context, bean, reportEvent, serviceClass);
                break;
            case 2:// 落地页
                // No model is passed here, so APK links on a plain landing page don't go through
                // the SDK download.
                openWeb(context, bean.ldp, null);
                break;
            case 3:// 下载&落地页，没有落地页则直接下载
                if (StringUtils.isEmpty(bean.ldp)) {
                    startAdService(context, bean, reportEvent, serviceClass);
                } else {
                    // With a model, the landing page can hand APK links to the SDK download.
                    openWeb(context, bean.ldp, bean.getAiScanAdModel(reportEvent));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 启动下载服务，点击id广告先获取点击id
     */
    public static void startAdService(final Context context, final FlashBean bean, final FlashReportEvent reportEvent, final Class<?> serviceClass) {
        if (FlashHelper.isFlashValid(bean)) {
            FlashHelper.fetchFlash(bean, new FlashHelper.FlashCallback() {
                @Override
                public void onSuccess(String downUrl, String clickId, String fsname) {
                    // Re-enters with the filled bean, which then reaches the startService call
                    // below.
                    startAdService(context, FlashHelper.fillFlashBean(bean, downUrl, clickId, fsname), reportEvent, serviceClass);
                }

                // A failed fetch ends the click with no service started and nothing reported.
                @Override
                public void onFail() {
                }
            });
            // Returning here means the service starts only from the callback, once fetching is
            // done.
            return;
        }
        // The extra is the model built from the bean and the report event, not the FlashBean
        // itself.
        context.startService(new Intent(context, serviceClass).putExtra("bean", bean.getAiScanAdModel(reportEvent)));
    }

    /**
     * 打开视频广告页
     */
    public static void openVideoAd(Context context, FlashBean bean, FlashReportEvent reportEvent) {
        Intent intent = new Intent(context, AdMediaVideoActivity.class);
        // Unlike the service path, the bean and the report event go in as separate extras, and the
        // report event travels as a Serializable.
        intent.putExtra(AdMediaVideoActivity.EXTRA_BEAN, bean);
        intent.putExtra(AdMediaVideoActivity.EXTRA_EVENT, reportEvent);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    // 打开落地页，model不为空时页面上的APK链接走SDK下载
    private static void openWeb(Context context, String url, AdvertModel model) {
        Intent intent = new Intent(context, WebAdActivity.class);
        intent.putExtra(WebAdActivity.WEB_URL, url);
        // The bean extra is added only when a model is given.
        if (model != null) {
            intent.putExtra(WebAdActivity.WEB_BEAN, model);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
