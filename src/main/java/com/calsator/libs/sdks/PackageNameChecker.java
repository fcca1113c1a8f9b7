/*
 * Decides whether the running app's package name matches the one in the stored SDK init config,
 * returning null on a match and PACKAGE_NAME_ERROR otherwise.
 */
package com.calsator.libs.sdks;

import android.widget.Toast;

import com.calsator.libs.QYSdk;
import com.calsator.libs.config.ErrorCode;
import com.calsator.libs.util.StringUtils;

public class PackageNameChecker {
    public static ErrorCode checkPackageName() {
        String buildType = "release";
        if ("debug".equals(buildType)) {
            return null;
        } else if ("dev".equals(buildType)) {
            return null;
        } else if ("own".equals(buildType)) {
            return null;
        }
        SdkInitBean sdkBean = SdkConfigManager.getInstance().getInitBean();
        String packageName = QYSdk.getAppContext().getPackageName();
        // A missing config, an empty configured name or an empty app name all fail at once without
        // the toast, which is shown only for an actual mismatch.
        if (sdkBean == null || StringUtils.isEmpty(sdkBean.getPackageName())
                || StringUtils.isEmpty(packageName)) {
            return ErrorCode.PACKAGE_NAME_ERROR;
        }
        boolean contains = false;
        String packageName1 = sdkBean.getPackageName();
        // 较长的包名包含较短的包名即视为匹配
        if (packageName.length() >= packageName1.length()) {
            // For example, app "com.x.app.lite" with configured "com.x.app": the app name is
            // longer and contains the configured one, so it matches, while "com.y.app" would not.
            contains = packageName.contains(packageName1);
        } else {
            contains = packageName1.contains(packageName);
        }
        if (contains) {
            return null;
        }
        String toastStr = ErrorCode.PACKAGE_NAME_ERROR.getMessage();
        Toast.makeText(QYSdk.getAppContext(), toastStr, Toast.LENGTH_SHORT).show();
        return ErrorCode.PACKAGE_NAME_ERROR;
    }
}
