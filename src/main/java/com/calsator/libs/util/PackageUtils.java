/*
 * Checks whether a package is installed by asking PackageManager for its info; a blank or null
 * name returns false without a lookup, and NameNotFoundException means not installed.
 */
package com.calsator.libs.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class PackageUtils {

    public static boolean isPackageInstalled(Context context, String packageName) {
        if (StringUtils.isEmpty(packageName))
            return false;
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
