/*
 * Static helpers that report the platform API level, whether the device is flagged as low-RAM, and
 * whether the current locale is mainland Chinese, plus a process-wide enabled flag.
 */
package com.zalletia.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Locale;

public class DeviceUtil {
    /**
     * Static, so the flag is shared by the whole process; it is false until setEnabled is called.
     */
    private static boolean enabled;

    public static void setEnabled(boolean enabled) {
        DeviceUtil.enabled = enabled;
    }

    public static boolean isAndroid11OrLater() {
        // API level 30 is Android 11.
        return Build.VERSION.SDK_INT >= 30;
    }

    public static boolean isLowRamDevice(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        return manager.isLowRamDevice();
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isChineseLocale(@NonNull Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        String country = locale.getCountry();
        String language = locale.getLanguage();


        // Both parts must match: zh-TW or en-CN both return false.
        return "CN".equals(country) && "zh".equals(language);
    }
}
