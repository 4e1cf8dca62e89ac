/*
 * Reads the app's own version name from the package manager into a small holder.
 */
package com.welviro.sdk.util;

import android.content.Context;
import android.content.pm.PackageManager;

public class AppUtils {

    public static class AppVersion {
        public String name;
    }

    /**
     * The installed package's version; name is null when the package can't be read.
     */
    public static AppVersion appVersion(Context context) {
        AppVersion version = new AppVersion();
        try {
            // Flags 0 ask for the basic package info only; versionName is also null when the
            // manifest sets none.
            version.name = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version.name = null;
        }
        return version;
    }
}
