/*
 * Shared base for posted analytics items: it holds the app id, user and device common to every
 * item, and subclasses add the payload.
 */
package com.welviro.sdk.analytics;

import com.welviro.sdk.util.JsonModel;

/**
 * Base of everything posted to the analytics server; AnalyticsTracker fills in the app, user and
 * device before sending.
 */
@JsonModel
public abstract class AnalyticsItem {
    /**
     * All three stay null until their setters are called.
     */
    private String appId;
    private AnalyticsUser user;
    private AnalyticsDevice device;

    public String getAppId() { return appId; }

    public AnalyticsUser getUser() { return user; }

    public AnalyticsDevice getDevice() { return device; }

    public void setAppId(String appId) { this.appId = appId; }

    public void setUser(AnalyticsUser user) { this.user = user; }

    public void setDevice(AnalyticsDevice device) { this.device = device; }
}
