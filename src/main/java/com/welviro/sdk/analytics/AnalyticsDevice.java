package com.welviro.sdk.analytics;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.welviro.sdk.NovoInstallation;
import com.welviro.sdk.util.JsonModel;

/**
 * Used to track device information during analytics tracking.
 */
@JsonModel
public class AnalyticsDevice {
    private String deviceId;
    private Integer deviceType;
    private Integer osType;
    private String osVersion;

    /** Device type for a phone. Device type for a tablet. OS type for Android. */
    public static final int DEV_TYPE_PHONE = 0, DEV_TYPE_TABLET = 1, OS_TYPE_ANDROID = 1;

    /**
     * Gets the information for the supplied context in a static context.
     *
     * @param context The context for which to retrieve device information.
     * @return The device information.
     */
    public static AnalyticsDevice currentDevice(Context context, String appId) {
        AnalyticsDevice rv = new AnalyticsDevice();
        // The context must supply a telephony service, because manager is used below without a
        // null check.
        TelephonyManager manager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);

        // The device ID is the installation ID cached for appId, not a hardware identifier, so it
        // is tied to the app installation.
        rv.deviceId = NovoInstallation.getCachedInstallationId(appId);
        // Any device whose phone type is PHONE_TYPE_NONE is reported as a tablet; every other
        // phone type counts as a phone.
        rv.deviceType = manager.getPhoneType() == android.telephony.TelephonyManager.PHONE_TYPE_NONE ? DEV_TYPE_TABLET : DEV_TYPE_PHONE;
        rv.osType = OS_TYPE_ANDROID;
        rv.osVersion = Build.VERSION.RELEASE;

        return rv;
    }

    /** @return The installation ID that identifies this device. */
    public String getDeviceId() { return deviceId; }

    /** @return The device type. */
    public Integer getDeviceType() { return deviceType; }

    /** @return The operating system type. */
    public Integer getOsType() { return osType; }

    /** @return The version for the operating system. */
    public String getOsVersion() { return osVersion; }

    /** @param deviceId The installation ID that identifies this device. */
    public void setDeviceId(String deviceId) { this.deviceId = deviceId; }

    /** @param deviceType The device type. */
    public void setDeviceType(Integer deviceType) { this.deviceType = deviceType; }

    /** @param osType The operating system type. */
    public void setOsType(Integer osType) { this.osType = osType; }

    /** @param osVersion The version for the operating system. */
    public void setOsVersion(String osVersion) { this.osVersion = osVersion; }
}
