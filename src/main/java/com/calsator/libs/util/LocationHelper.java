/*
 * Reads the device's last known location from the first enabled provider that has one and stores
 * latitude and longitude as decimal strings in PrefsManager under s_latitude and s_longitude.
 * getInstance keeps one process-wide instance and rebinds it to the application context on every
 * call, so requestLocation must be reached through getInstance. Nothing is written when neither
 * location permission is granted or no provider has a fix, so earlier stored values then stay.
 */
package com.calsator.libs.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.ActivityCompat;

/**
 * 取最后已知位置，存入 s_latitude / s_longitude（DeviceUtil读取）
 */
public class LocationHelper {

    private static LocationHelper instance;
    private Context context;

    public static synchronized LocationHelper getInstance(Context context) {
        if (instance == null) {
            instance = new LocationHelper();
        }
        // Keeping the application context rather than the caller's keeps an Activity out of this
        // static instance; the latest caller's application context replaces the previous one.
        instance.context = context.getApplicationContext();
        return instance;
    }

    private LocationHelper() {
    }

    public void requestLocation() {
        // 没有定位权限则不取
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = null;
        // Only enabled providers are asked, in the order the system lists them, and the first
        // non-null fix wins even if a later provider has a newer one.
        for (String provider : lm.getProviders(true)) {
            location = lm.getLastKnownLocation(provider);
            if (location != null)
                break;
        }
        if (location == null)
            return;
        PrefsManager.getInstance().putString("s_latitude", String.valueOf(location.getLatitude()));
        PrefsManager.getInstance().putString("s_longitude", String.valueOf(location.getLongitude()));
    }
}
