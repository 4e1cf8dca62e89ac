/*
 * Holds a subscriber's id, the only field this model keeps; it stays null until set.
 */
package com.welviro.sdk.model;

import com.welviro.sdk.util.JsonModel;

/**
 * A platform subscriber (one per domain), as listed by GET /subscribers.
 */
@JsonModel
public class Subscriber {

    private String subscriberId;

    public String getSubscriberId() { return subscriberId; }

    public void setSubscriberId(String subscriberId) { this.subscriberId = subscriberId; }
}
