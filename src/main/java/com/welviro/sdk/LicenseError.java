/*
 * Lists six license failure kinds, each declared with a numeric code from 3001 to 3006.
 */
package com.welviro.sdk;

public enum LicenseError {
    NoSubscription (3001),

    MaxDevices(3002),
    UserNotLicensed(3003),
    MaxUserDevices(3004),

    ProductNotLicensed(3005),
    LicenseExpired(3006);

    LicenseError(int errorCode) {

    }
}
