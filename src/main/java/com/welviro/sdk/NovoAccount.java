/*
 * Describes a platform account (host, port, scheme, headers, default flag) and finds one through
 * the REST endpoint /accounts. Lookups run asynchronously via PlatformCall and report through a
 * Completion, either by ID as a path segment or by a query parameter, taking the first item of the
 * returned list. fetchAccountOrDefault picks the lookup from whichever inputs are set, and
 * wrapAccountError turns most failures into one uniform IOException. Instances are cached and
 * reloaded through the session manager and build the account's base URLs.
 */
package com.welviro.sdk;

import android.annotation.SuppressLint;
import android.content.Context;

import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.RestResultType;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnore;

@JsonModel
public class NovoAccount
{
    private String accountId;
    private String name;
    private String host;
    private int port;
    private String notificationList;
    private boolean secure;
    private boolean defaultAccount;
    private String subDomain;
    private Map<String,String> httpHeaders;
    
    /**
     * Uses only the first account of the matching list. When the list is null or empty, the
     * callback gets null and an error even if the call itself reported none, while a non-empty
     * list discards any error.
     */
    private static void fetchAccountByQuery(Context context, String propName, String propValue, final Completion<NovoAccount,Exception> completion) {
        ObjectRequest<List<NovoAccount>> call = new ObjectRequest<List<NovoAccount>>(
        		ObjectRequest.HttpMethod.GET, "/accounts", RestResultType.arrayMapping(NovoAccount.class))
                .addQueryParam(propName, propValue);
        
        PlatformCall.executeAsync(context, call, new Completion<List<NovoAccount>,Exception>() {
            @Override
            public void onComplete(List<NovoAccount> result, Exception e) {
                NovoAccount account = null;
                Exception error = null;
                if ( CollectionUtils.hasItems(result) )
                    account = result.get(0);
                else
                    error = wrapAccountError(e, true);
                
                completion.onComplete(account, error);
            }
        });
    }
    
    /**
     * Chooses by precedence: a non-empty accountId wins; otherwise a non-empty subDomain is tried,
     * and if it finds nothing the query default=true follows; with neither set, the default query
     * runs directly. For example, accountId null and subDomain "x" with no match leads to a second
     * request, and the subdomain lookup's error is not passed on.
     */
    public static void fetchAccountOrDefault(final Context context, String accountId, String subDomain, final Completion<NovoAccount,Exception> completion) {
        if ( !StringUtils.isNullOrEmpty(accountId) ) { 
            fetchAccountById(context, accountId, completion);
        }
        else if ( !StringUtils.isNullOrEmpty(subDomain)) {
            fetchAccountByQuery(context, "subDomain", subDomain, new Completion<NovoAccount, Exception>() {
				@Override
				public void onComplete(NovoAccount result, Exception e) {
					if ( result == null )
						fetchAccountByQuery(context, "default", "true", completion);
					else
						completion.onComplete(result, e);
				}
			});
        }
		else {
            fetchAccountByQuery(context, "default", "true", completion);
        }
    }
    
    public static void getAvailableAccounts(Context context, Completion<List<NovoAccount>,Exception> completion) {
        PlatformCall.executeAsync(context,
        		new ObjectRequest<List<NovoAccount>>(
        				ObjectRequest.HttpMethod.GET, "/accounts", RestResultType.arrayMapping(NovoAccount.class)),
        		completion);
    }
    
    public static NovoAccount getPlatformAccount() {
    	return new NovoAccount();
    }
    
    /**
     * Returns whatever the session cache holds for this class, which can be null when no account
     * was cached.
     */
    static NovoAccount loadStoredAccount() {
        return NovoSdk.getSessionManager().readCachedObject(NovoAccount.class);
    }
    
    /**
     * A successful fetch keeps its null error, since wrapAccountError with nullIsError false
     * returns a null error unchanged.
     */
    private static void fetchAccountById(Context context, String accountId, final Completion<NovoAccount,Exception> completion) {
    	PlatformCall.executeAsync(context, 
    			ObjectRequest.GET("/accounts", NovoAccount.class).appendPathComponent(accountId),
                new Completion<NovoAccount,Exception>() {
                    @Override
                    public void onComplete(NovoAccount result, Exception e) {
                    	completion.onComplete(result, wrapAccountError(e, false));
                    }
                });
    }
    
    /**
     * With e null and nullIsError false it returns null. Otherwise it returns e unchanged when e's
     * message starts with "No Account exists", and in every other case a new IOException carrying
     * the support message, with e (possibly null) as its cause.
     */
    private static Exception wrapAccountError(Exception e, boolean nullIsError) {
    	if ( e != null || nullIsError ) {
    		if ( e == null || e.getMessage() == null || !e.getMessage().startsWith("No Account exists") )
				return new IOException("No Account exists for your subscription. Please contact support@vendor.example", e);
    	}
    	
		return e;
    }
    
    public void cache() {
        NovoSdk.getSessionManager().cacheObject(this);
    }
    
    public String getAccountId() { return accountId; }
    
    @JsonIgnore
    @SuppressLint("DefaultLocale")
    public String getActiveBaseURL() {
        return String.format("%s://%s:%d/innovo/api", isSecure() ? "https" : "http", getHost(), getPort());
    }
    
    @JsonIgnore
    @SuppressLint("DefaultLocale")
    public String getActiveRootURL() {
    	return String.format("%s://%s:%d", isSecure() ? "https" : "http", getHost(), getPort());
    }
    
    public String getHost() { return host; }
    
    public Map<String,String> getHttpHeaders() {
        return httpHeaders;
    }
    
    public String getName() { return name; }
    
    public String getNotificationList() { return notificationList; }
    
    public int getPort() { return port; }
    
    public String getSubDomain() { return subDomain; }
    
    public boolean isDefaultAccount() { return defaultAccount; }
    
    public boolean isSecure() { return secure; }
    public void setAccountId(String accountId) { this.accountId = accountId; }
    public void setDefaultAccount(boolean defaultAccount) { this.defaultAccount = defaultAccount; }
    public void setHost(String host) { this.host = host; }
    public void setHttpHeaders(Map<String,String> httpHeaders) { this.httpHeaders = httpHeaders; }
    
    public void setName(String name) { this.name = name; }
    
    public void setNotificationList(String notificationList) { this.notificationList = notificationList; }
    
    public void setPort(int port) { this.port = port; }
    
    public void setSecure(boolean secure) { this.secure = secure; }
    
    public void setSubDomain(String subDomain) { this.subDomain = subDomain; }
}
