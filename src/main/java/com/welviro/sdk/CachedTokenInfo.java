/*
 * Holds a subscription token with its subscriber, account, user and license-check date. It stores
 * and reloads all of them as one object through the SDK session manager's cache, keyed by this
 * class.
 */
package com.welviro.sdk;

import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.util.Date;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * Subscription token holder. Caches the subscription token, licensing check
 * metadata and other subscription-related data.
 */
@JsonModel
public class CachedTokenInfo
{
    private String token;
    private String subscriberId;
    private String accountId;
    private Date licenseCheckDate;
    private String cachedUserId;
    
    public static void clearToken() {
        NovoSdk.getSessionManager().removeCachedObject(CachedTokenInfo.class);
    }
    
    /**
     * Never returns null: when nothing is cached it gives an empty holder, whose isValidToken is
     * false because its account ID is null.
     */
    public static CachedTokenInfo recallToken() {
        CachedTokenInfo holder = NovoSdk.getSessionManager().readCachedObject(CachedTokenInfo.class);
        return holder == null ? new CachedTokenInfo() : holder;
    }
    
    public void cache() {
        NovoSdk.getSessionManager().cacheObject(this);
    }
    
    public String getAccountId() { return accountId; }
    public String getCachedUserId() { return cachedUserId; }
    public Date getLicenseCheckDate() { return licenseCheckDate; }
    public String getSubscriberId() { return subscriberId; }
    public String getToken() { return token; }
    
    /**
     * Validity rests only on a non-empty account ID; the token string itself is not checked.
     * JsonIgnore keeps this derived flag out of the cached JSON.
     */
    @JsonIgnore
    public boolean isValidToken() {
        return !StringUtils.isNullOrEmpty(accountId);
    }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public void setCachedUserId(String cachedUserId) { this.cachedUserId = cachedUserId; }
    public void setLicenseCheckDate(Date licenseCheckDate) { this.licenseCheckDate = licenseCheckDate; }
    public void setSubscriberId(String subscriberId) { this.subscriberId = subscriberId; }
    public void setToken(String token) { this.token = token; }
}
