package com.welviro.sdk.analytics;

import android.content.Context;

import com.welviro.sdk.NovoSubscription;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.SessionManager;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.rest.PlatformCall;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.StringUtils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Used to track sessions and publish them to the server.
 */
public class AnalyticsTracker {
    private static final PlatformCall.PlatformKey platformKey = new PlatformCall.PlatformKey("YOUR_PLATFORM_APP_ID", "YOUR_PLATFORM_SECRET");
    /**
     * Tracking starts disabled and is switched only by TrackingCompletion, so nothing is sent
     * until startTracking's subscription check reports true. The AtomicBoolean makes that value
     * visible to sends on other threads.
     */
    private static AtomicBoolean trackingEnabled = new AtomicBoolean(false);

    /**
     * Sends an order approval with the supplied context.
     *
     * @param context The context to use to send the order approval.
     * @param transaction The transaction for the order approval.
     */
    public static void sendOrderApproval(Context context, AnalyticsTransaction transaction) {
        if (canTrack()) {
            // Enrichment runs first so the transaction embedded in the approval already carries
            // the app ID, user and device.
            enrichItem(context, transaction);

            AnalyticsApproval approval = new AnalyticsApproval();
            // The approval reuses the transaction ID as its own ID, and a new approval always
            // starts as "pending".
            approval.setApprovalId(transaction.getTransactionId());
            approval.setTransaction(transaction);
            approval.setStatus("pending");
            post(context, ObjectRequest.HttpMethod.POST, "orderapprovals", approval);
        }
    }

    /**
     * Starts the tracker and ensures that the subscription is active.
     *
     * @param context The context for which to start the tracker.
     * @param completion The completion object used to notify the caller of the result.
     */
    public static void startTracking(Context context, Completion<Boolean, Exception> completion) {
        // Without a logged-in user, the completion is called at once with false, and
        // trackingEnabled is left as it was. Here completion must be non-null.
        if (NovoUser.getCurrentUser() == null) {
            completion.onComplete(false, new IllegalArgumentException("Event Tracker can not be started until the user is logged in"));
        } else {
            NovoSubscription.checkSubscription(context, "com.welviro.engage", new TrackingCompletion(completion));
        }
    }

    /**
     * Sends an event that has occurred with the supplied context.
     *
     * @param context The context to use to send the event.
     * @param event The event that occurred.
     */
    public static void sendEvent(Context context, AnalyticsEvent event) {
        if (canTrack()) {
            enrichItem(context, event);
            post(context, ObjectRequest.HttpMethod.POST, "events", event);
        }
    }

    /**
     * Sends a transaction with the supplied context.
     *
     * @param context The context to use to send the transaction.
     * @param transaction The transaction to send to the analytics server.
     */
    public static void sendTransaction(Context context, AnalyticsTransaction transaction) {
        if (canTrack()) {
            enrichItem(context, transaction);
            post(context, ObjectRequest.HttpMethod.POST, "transactions", transaction);
        }
    }

    private static boolean canTrack() {
        if (!trackingEnabled.get()) {
            return false;
        }

        if (!NovoUser.isLoggedIn()) {
            return false;
        } else {
            // This relies on isLoggedIn() meaning getCurrentUser() is non-null, because user is
            // dereferenced without a check.
            NovoUser user = NovoUser.getCurrentUser();

            if (user.isAnonymousUser() || user.isReservedUser()) {
                return false;
            }
        }

        // This check also guards enrichItem, which calls SessionManager.getInstance() without a
        // null check.
        return SessionManager.getInstance() != null;
    }

    /**
     * Sends a search term with the supplied context.
     *
     * @param context The context to use to send the search term.
     * @param searchTerm The search term that was executed.
     */
    public static void sendSearchTerm(Context context, AnalyticsSearchTerm searchTerm) {
        if (canTrack()) {
            enrichItem(context, searchTerm);
            post(context, ObjectRequest.HttpMethod.POST, "searchTerms", searchTerm);
        }
    }

    /**
     * Notifies the analytics servers that a campaign was opened.
     *
     * @param context The context to use to send the campaign app opened.
     * @param campaignId The ID of the campaign to use.
     */
    public static void sendCampaignAppOpened(Context context, String campaignId) {
        // A null or empty campaign ID skips the call before canTrack() is consulted. For example,
        // ID "abc" posts to "campaigns/abc/appOpened" with no body and no enrichment.
        if (!StringUtils.isNullOrEmpty(campaignId) && canTrack()) {
            post(context, ObjectRequest.HttpMethod.POST, String.format("campaigns/%s/appOpened", campaignId), null);
        }
    }

    /**
     * Sends a product viewed with the supplied context.
     *
     * @param context The context to use to send the product view.
     * @param productViewed The product that was viewed.
     */
    public static void sendProductViewed(Context context, AnalyticsProductViewed productViewed) {
        if (canTrack()) {
            enrichItem(context, productViewed);
            post(context, ObjectRequest.HttpMethod.POST, "productViews", productViewed);
        }
    }

    /**
     * This overwrites appId, user and device on every call. The user may be set to null when no
     * one is logged in.
     */
    private static void enrichItem(Context context, AnalyticsItem item) {
        String appId = SessionManager.getInstance().getApplicationId();

        item.setAppId(appId);
        item.setUser(AnalyticsUser.currentUser());
        item.setDevice(AnalyticsDevice.currentDevice(context, appId));
    }

    private static void post(Context context, ObjectRequest.HttpMethod method, String url, Object body) {
        ObjectRequest<Void> request = new ObjectRequest<>(method, url, Void.class);
        request.setRequestObject(body);
        // No completion is passed, so callers of the send methods never learn whether a post
        // succeeded.
        PlatformCall.executeAsync(context, request, platformKey, null);
    }

    private static class TrackingCompletion implements Completion<Boolean, Exception> {
        private final Completion<Boolean, Exception> delegate;

        public TrackingCompletion(Completion<Boolean, Exception> completion) { delegate = completion; }

        @Override
        public void onComplete(Boolean result, Exception error) {
            // result must be non-null, because set(boolean) unboxes it. The flag is updated before
            // the delegate runs, so the delegate already sees the new state.
            AnalyticsTracker.trackingEnabled.set(result);

            if (delegate != null) {
                delegate.onComplete(result, error);
            }
        }
    }
}
