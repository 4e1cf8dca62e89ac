/*
 * Wraps subscription and license calls to the platform. fetchSubscriber and checkLicenseSeat
 * return NovoTask objects whose performTask runs a blocking PlatformCall, records failures with
 * setError and returns a result. checkSubscription instead runs asynchronously and reports a
 * Boolean through a Completion. A seat check identifies the device by the installation ID and
 * model that NovoInstallation provides.
 */
package com.welviro.sdk;

import android.content.Context;

import com.welviro.sdk.model.Subscriber;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.rest.RestResultType;
import com.welviro.sdk.tasks.NovoAsyncTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.DebugUtils;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.NetworkUtils;

import java.util.List;

import org.codehaus.jackson.JsonNode;

/**
 * Provides various subscription-related utility methods.
 */
public class NovoSubscription
{
    /** Exception class for subscription-related errors. */
    public static class SubscriptionException extends Exception {
        public SubscriptionException(String message, LicenseError e, Throwable cause) {
            super(message, cause);
        }
    }

    /**
     * Request body for the checkSeat call; installationId is null when no installation ID is
     * cached for the subscription.
     */
    @JsonModel
    public static class UserLicCheck {
        public String installationId;
        public String model;
        public String userId;
    }

    private static class LicenseCheckTask extends NovoAsyncTask<Boolean>
    {
        private final NovoUser user;
        private final String subscriptionId;

        private LicenseCheckTask(NovoUser user, String subscriptionId) {
            this.user = user;
            this.subscriptionId = subscriptionId;
        }

        /**
         * Returns true without any request on the simulator or for a reserved user. Otherwise it
         * POSTs to /subscriptions/{id}/checkSeat and returns true only when the call has no error;
         * on error it records it with setError and returns false.
         */
        @Override
        protected Boolean performTask(Context context) throws Exception
        {
            if ( !DebugUtils.isSimulator() && !user.isReservedUser() ) {
                UserLicCheck ulc = new UserLicCheck();
                ulc.userId = user.getUserId();
                ulc.installationId = NovoInstallation.getCachedInstallationId(subscriptionId);
                ulc.model = NovoInstallation.getDeviceModel();

                ObjectRequest<Void> request = ObjectRequest.POST("/subscriptions", Void.class)
                        .appendPathComponent(subscriptionId)
                        .appendPathComponent("checkSeat")
                        .setRequestObject(ulc);

                Exception e = new PlatformCall<Void>(request).execute(context).error;
                if ( e == null )
                    return true;
                else
                    setError(e);
            }
            else {
                return true;
            }

            return false;
        }
    }

    private static class SubscriberLookupTask extends NovoAsyncTask<Subscriber>
    {
        private final String domainName;

        private SubscriberLookupTask(String domainName) {
            this.domainName = domainName;
        }

        @Override
        protected Subscriber performTask(Context context) throws Exception
        {
            // Looks up subscribers by domainName and keeps only the first match.
            ObjectRequest<List<Subscriber>> request = new ObjectRequest<List<Subscriber>>(
            		ObjectRequest.HttpMethod.GET, "/subscribers", RestResultType.arrayMapping(Subscriber.class))
                    .addQueryParam("domainName", domainName);
            
            NovoRestCall.Response<List<Subscriber>> response = new PlatformCall<List<Subscriber>>(request).execute(context);
            Subscriber result = null;
            
            // An empty list records a SubscriptionException and yields null. A failed call also
            // yields null and records the call's error with setError.
            if ( response.error == null ) {
	            if ( CollectionUtils.isEmpty(response.result) )
	                setError(new SubscriptionException(context.getResources().getString(StringIds.msg_no_subscription), LicenseError.NoSubscription, null));
	            else
	            	result = response.result.get(0);
            }
            else
                setError(response.error);
            
            return result;
        }
    }

    /**
     * Only builds the task; no request is made in this method.
     */
    public static NovoTask fetchSubscriber(String domainName) {
        return new SubscriberLookupTask(domainName);
    }

    /**
     * Checks if any subscription exists for the specified app id.
     * @param context the calling context
     * @param subscriptionId the app id to check
     * @param completion the completion callback (must not be null)
     */
    public static void checkSubscription(Context context, String subscriptionId, final Completion<Boolean,Exception> completion)
	{
        // Queries /subscriptions?appId=... as raw JSON, and the callback gets true only for a
        // non-empty array. For example, [] gives false with a null error, while a failed call, a
        // null result or a non-array gives false with the call's error, which may be null.
        PlatformCall.executeAsync(context,
        		new ObjectRequest<JsonNode>(
        				ObjectRequest.HttpMethod.GET, "/subscriptions", RestResultType.rawJsonMapping())
        		.addQueryParam("appId", subscriptionId), new Completion<JsonNode, Exception>()
				{
					@Override
					public void onComplete(JsonNode result, Exception error)
					{
						if ( error != null || result == null || !result.isArray() )
							completion.onComplete(false, error);
						else
							completion.onComplete(result.size() > 0, null); 
					}
        });
    }
    
    /**
     * Only constructs the seat-check task; the user must be non-null, because performTask calls
     * isReservedUser on it.
     */
    public static NovoTask checkLicenseSeat(NovoUser user, String subscriptionId) {
        return new LicenseCheckTask(user, subscriptionId);
    }
    
    /**
     * Delegates entirely to NetworkUtils; no platform request is made.
     */
    public static boolean isOnline(Context context) {
    	return NetworkUtils.isNetworkConnected(context);
    }
}
