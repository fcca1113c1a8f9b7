/*
 * Reads screen size and density from the application's display metrics on every call, so values
 * follow the current configuration.
 */
package com.calsator.libs.util;

import android.util.DisplayMetrics;

import com.calsator.libs.QYSdk;

public class ScreenUtils {

    public static int getScreenWidth() {
        return getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return getDisplayMetrics().heightPixels;
    }

    public static int dpToPx(int dp) {
        // Adding 0.5 before the int cast rounds to nearest: 3 dp at density 1.5 is 4.5, plus 0.5
        // gives 5.0, so 5 px rather than 4.
        return (int) (dp * getDisplayMetrics().density + 0.5f);
    }

    private static DisplayMetrics getDisplayMetrics() {
        return QYSdk.getAppContext().getResources().getDisplayMetrics();
    }
}
