// Stand-in for the Socket Mobile Capture SDK (a scanner device's SDK that no registry serves):
// the app key the app builds Capture with. The stand-in checks no key.
package com.socketmobile.capture;

public class AppKey {
    private final String appKey;
    private final String appId;
    private final String developerId;

    public AppKey(String appKey, String appId, String developerId) {
        this.appKey = appKey;
        this.appId = appId;
        this.developerId = developerId;
    }
}
