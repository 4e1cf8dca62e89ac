/*
 * Registers this device as a product installation with the platform and keeps that record current.
 * An installation ID is generated once per subscriber and stored by the session manager.
 * registerInstallation either creates a record with it or calls syncInstallation, which queries
 * /productInstallations by subscriber, user and installation ID, then POSTs a new record or PUTs
 * the first match. onDeviceTokenChanged stores a new push token and, for a logged-in user with a
 * cached installation, updates the matching record. All network calls are asynchronous, and the
 * create and update calls pass no completion.
 */
package com.welviro.sdk;

import android.content.Context;
import android.os.Build;

import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.RestResultType;
import com.welviro.sdk.util.AppUtils;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.DebugUtils;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import org.codehaus.jackson.annotate.JsonProperty;

public abstract class NovoInstallation
{
    /**
     * Request and response body for /productInstallations; appId carries the subscriber ID, and id
     * maps to the server's _id field, which updateInstallation uses as the path segment.
     */
    @JsonModel
    public static class InstallationInfo
    {
        public String appId;
        public String appVersion;
        public String deviceToken;
        @JsonProperty("_id") public String id;
        public String installationId;
        public InstallationUser user;
        public String model;
        public String modelDescription;
        public String name;
        public String sdkVersion;
        public String systemName;
        public String systemVersion;
        public String userId;
    }
    
    @JsonModel
    public static class InstallationAlias
    {
        public String userId;
        public String username;
    }
    
    @JsonModel
    public static class InstallationUser
    {
        public InstallationAlias alias;
        public String email;
        public String name;
        public int userType;
        public String username;
    }
    
    private static final AtomicBoolean syncing = new AtomicBoolean(false);
    
    public static String getCachedInstallationId(String subscriberId) {
        return NovoSdk.getSessionManager().getInstallationId(subscriberId);
    }
    
    /**
     * Builds the record from Build values, the app version and the user's profile and alias. It
     * attaches the stored push token only when non-empty, so otherwise deviceToken stays null.
     */
    private static void createInstallation(Context context, NovoUser user, String subscriberId, String installationId) {
        syncing.set(true);
        InstallationInfo info = new InstallationInfo();
        info.model = getDeviceModel();
        info.modelDescription = Build.MANUFACTURER + " - " + Build.BRAND;
        info.systemName = Build.VERSION.CODENAME;
        info.systemVersion = Build.VERSION.RELEASE;
        info.name = Build.MODEL;
        info.installationId = installationId;
        info.appId = subscriberId;
        info.userId = user.getUserId();
        info.appVersion = AppUtils.appVersion(context).name;
        info.sdkVersion = "2.2";
        info.user = new InstallationUser();
        info.user.username = user.getUsername();
        info.user.email = user.getEmail();
        info.user.name = user.getName();
        info.user.alias = new InstallationAlias();
        info.user.userType = user.getUserType().getValue();
        info.user.alias.username = user.getAlias();
        info.user.alias.userId = user.getIdentity();
        
        String deviceToken = NovoSdk.getSessionManager().getPushRegistrationId();
        if ( !StringUtils.isNullOrEmpty(deviceToken) ) {
            info.deviceToken = deviceToken;
        }
        
        PlatformCall.executeAsync(context, 
        		ObjectRequest.POST("/productInstallations", Void.class).setRequestObject(info), null);
    }
    
    /**
     * Skips the simulator and any user who is null, has no user ID, or is anonymous or reserved.
     * With no cached ID, a fresh ID is created and saved before the POST; with one, the server is
     * checked first so that an existing record is updated rather than duplicated.
     */
    public static void registerInstallation(Context context, String subscriberId, NovoUser user) {
        if ( !DebugUtils.isSimulator() && user != null && !StringUtils.isNullOrEmpty(user.getUserId()) && !user.isAnonymousUser() && !user.isReservedUser() ) {
            if ( getCachedInstallationId(subscriberId) == null )
                createInstallation(context, user, subscriberId, createInstallationId(subscriberId));
            else
                syncInstallation(context, user, subscriberId);
        }
    }
    
    /**
     * Requires a non-null user, since getUserId is called on it. If no ID is cached, one is
     * generated here, so later calls reuse it.
     */
    public static void syncInstallation(final Context context, final NovoUser user, final String subscriberId) {
        syncing.set(true);
        String installId = getCachedInstallationId(subscriberId);
        if ( installId == null )
            installId = createInstallationId(subscriberId);
        
        final String installationId = installId;
        PlatformCall.executeAsync(context, buildInstallationQuery(subscriberId, user.getUserId(), installationId), new Completion<List<InstallationInfo>,Exception>() {
            @Override
            public void onComplete(List<InstallationInfo> result, Exception e) {
                // An empty result and a failed query both lead to a POST with the same
                // installation ID; only a non-empty result leads to an update, and only of its
                // first item.
                if ( e == null ) {
                    if ( CollectionUtils.isEmpty(result) )
                    	createInstallation(context, user, subscriberId, installationId);
                    else
                    	updateInstallation(context, result.get(0));
                }
                else
                	createInstallation(context, user, subscriberId, installationId);
            }
        });
    }
    
    public static String getDeviceModel() {
        return Build.MODEL;
    }
    
    public static void onDeviceTokenChanged(final Context context, String deviceToken, String subscriberId) {
        if ( !DebugUtils.isSimulator() ) {
            String currentToken = NovoSdk.getSessionManager().getPushRegistrationId();
            // Syncs when no token is stored or the new one differs. For example, stored "A" and
            // new "A" does nothing, while stored "A" and new "B" stores "B" first.
            boolean doSync = StringUtils.isNullOrEmpty(currentToken) || !currentToken.equals(deviceToken);
            
            if ( doSync ) {
            	NovoSdk.getSessionManager().setPushRegistrationId(deviceToken);
                
                if ( NovoUser.isLoggedIn() ) {
                	String cachedInstallationId = getCachedInstallationId(subscriberId);
                	// Without a cached installation ID nothing is sent, but the new token is still
                	// stored, and createInstallation and updateInstallation read it from there.
                	if ( !StringUtils.isNullOrEmpty(cachedInstallationId) ) {
	                	PlatformCall.executeAsync(context, 
	                			buildInstallationQuery(subscriberId, NovoUser.getCurrentUser().getUserId(), cachedInstallationId),
	                			new Completion<List<InstallationInfo>,Exception>() {
									@Override
									public void onComplete(List<InstallationInfo> result, Exception e) {
										if ( e == null ) {
					                        // Unlike syncInstallation, an empty result creates no
					                        // record here.
					                        if ( CollectionUtils.hasItems(result) ) {
					                            updateInstallation(context, result.get(0));
					                        }
					                    }
										else {
					                        e.printStackTrace(); // swallow the exception - nothing more can be done here
					                    }									
									}
	        					});
	                }
                }
            }
        }
    }
    
    /**
     * On the simulator a fixed ID is returned and not saved; elsewhere a random UUID is saved for
     * the subscriber before being returned.
     */
    private static String createInstallationId(String subscriberId) {
        if ( DebugUtils.isSimulator() )
            return "00000000-0000-0000-000000000000";
        
        String id = UUID.randomUUID().toString();
        NovoSdk.getSessionManager().saveInstallationId(subscriberId, id);
        return id;
    }
    
    private static ObjectRequest<List<InstallationInfo>> buildInstallationQuery(String subscriberId, String userId, String installationId) {
        return new ObjectRequest<List<InstallationInfo>>(
        		ObjectRequest.HttpMethod.GET, "/productInstallations", RestResultType.arrayMapping(InstallationInfo.class))
                .addQueryParam("appId", subscriberId)
                .addQueryParam("userId", userId)
                .addQueryParam("installationId", installationId);
    }
    
    /**
     * Overwrites only the device and version fields on the server's record, keeping its IDs and
     * user data, then PUTs it to /productInstallations/{id}.
     */
    private static void updateInstallation(Context context, InstallationInfo info) {
        info.appVersion = AppUtils.appVersion(context).name;
        info.systemVersion = Build.VERSION.RELEASE;
        info.sdkVersion = "2.2";
        info.model = Build.MODEL;
        info.modelDescription = Build.MANUFACTURER + " - " + Build.BRAND;
        info.name = info.model;
        String deviceToken = NovoSdk.getSessionManager().getPushRegistrationId();
        
        if ( !StringUtils.isNullOrEmpty(deviceToken) )
            info.deviceToken = deviceToken;
        
        PlatformCall.executeAsync(context, 
        		ObjectRequest.PUT("/productInstallations", InstallationInfo.class).appendPathComponent(info.id).setRequestObject(info), null);
    }
}
