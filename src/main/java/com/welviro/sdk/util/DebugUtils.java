/*
 * Checks Build constants for emulator signatures so callers can branch on running in an emulator;
 * any single match is enough.
 */
package com.welviro.sdk.util;

import android.os.Build;

public class DebugUtils {

    /**
     * True only on an Android emulator image, recognised from its build fingerprint or hardware.
     */
    public static boolean isSimulator() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.FINGERPRINT.contains("emulator")
                || Build.FINGERPRINT.contains("sdk_gphone")
                || "goldfish".equals(Build.HARDWARE)
                || "ranchu".equals(Build.HARDWARE);
    }
}
