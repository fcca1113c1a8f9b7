/*
 * Collects device, network and locale values as strings or numbers, each chosen by API level and
 * runtime permission. Identifier getters return "" when the platform forbids access: from Android
 * 10 for IMEI, IMSI and serial, or when the permission is missing on API 23 to 28. Location values
 * come from saved preferences, and a missing latitude starts a location request so that later
 * calls can find one. Each method stands alone and shares no state.
 */
package com.calsator.libs.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Locale;

public class DeviceUtil {


    public static String getImei(Context context) {
        String imei = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // From Android 10 the IMEI is not read at all, so "" is returned. On API 23 to 28
        // READ_PHONE_STATE must be granted, and below 23 it is read directly; TelephonyManager may
        // still return null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    imei = tm.getDeviceId();
                }
            } else {
                imei = tm.getDeviceId();
            }
        }
        return imei;
    }

    public static String getImsi(Context context) {
        String imsi = "";
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Same API and permission rules as getImei, and the result can be null when no SIM
        // subscriber id is available.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    imsi = tm.getSubscriberId();
                }
            } else {
                imsi = tm.getSubscriberId();
            }
        }
        return imsi;
    }

    public static String getMacAddress(Context context) {
        String macAddress = "";
        // From API 23 the no-argument MacAddressHelper overload is used; below that, the one
        // taking a WifiManager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            macAddress = MacAddressHelper.getMacAddress();

        } else {
            WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            macAddress = MacAddressHelper.getMacAddress(wifi);
        }
        return macAddress;
    }

    public static String getAndroidId(Context context) {
        String androidId = "";
        try {
            // Any exception is swallowed and "" is returned.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
        }
        return androidId;
    }

    /**
     * Returns {lac, cellId}. The fixed starting values are returned unchanged when no location is
     * read, for example when both location permissions are denied on API 23 and above.
     */
    public static int[] getCellInfo(Context context) {
        CellLocation location = null;
        int cellId = 28883;
        int lac = 34860;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
                    || ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                try {
                    location = tm.getCellLocation();
                } catch (Exception e) {
                }
            }
        } else {
            location = tm.getCellLocation();
        }

        if (null != location) {
            // Any phone type other than CDMA is cast to GsmCellLocation. On CDMA the network id
            // fills the lac slot and the base station id fills the cell slot.
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_CDMA) {
                CdmaCellLocation cl = (CdmaCellLocation) location;
                cellId = cl.getBaseStationId();
                lac = cl.getNetworkId();
            } else {
                GsmCellLocation gl = (GsmCellLocation) location;
                cellId = gl.getCid();
                lac = gl.getLac();
            }
        }
        int[] lacAndCid = new int[2];
        lacAndCid[0] = lac;
        lacAndCid[1] = cellId;
        return lacAndCid;
    }

    public static String getUserAgent(Context context) {
        String userAgent = "";
        // From API 17 the default user agent comes without building a WebView; older versions
        // create a throwaway WebView to read it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            userAgent = WebSettings.getDefaultUserAgent(context);
        } else {
            userAgent = new WebView(context).getSettings().getUserAgentString();
        }
        return userAgent;
    }

    public static String getSerialNumber(Context context) {
        String serialNo ="";

        // Empty from Android 10. API 26 to 28 uses Build.getSerial only with READ_PHONE_STATE, and
        // older versions read the Build.SERIAL field.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (ActivityCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
                    serialNo = Build.getSerial();
                }
            } else {
                serialNo = Build.SERIAL;
            }
        }
        return serialNo;
    }

    /**
     * 获取屏幕方向
     *
     * @return 1 表示portrait（纵向），2 表示landscape（横向或反向横向）
     */
    public static int getOrientation(Context context) {
        return context.getResources().getConfiguration().orientation;
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getCountryCode() {
        // Gives the three-letter ISO code, for example "USA" for the United States.
        return Locale.getDefault().getISO3Country();
    }

    public static String getLatitude(Context context) {
        String latitude = PrefsManager.getInstance().getString("s_latitude");
        // A missing or empty saved latitude gives "0" and asks LocationHelper for a location, so a
        // later call may find a stored value.
        if (latitude == null || latitude.length() < 1) {
            latitude = "0";
            LocationHelper.getInstance(context).requestLocation();
        }
        return latitude;
    }

    public static String getLongitude() {
        String longitude = PrefsManager.getInstance().getString("s_longitude");

        // Unlike getLatitude, a missing longitude only gives "0" and starts no location request.
        if (longitude == null || longitude.length() < 1) {
            longitude = "0";
        }
        return longitude;
    }
}
