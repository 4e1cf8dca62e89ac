/*
 * Keeps one static session per process: the user from /commerce/users, the selected ship-to id,
 * and a settings row stored through a content provider. startSession installs a weakly held
 * listener and a fresh SessionData. LoginTask then loads the row, checks authorizations for
 * non-customers, fetches the user, picks a ship-to and reloads or reprices the cart in the
 * background before reporting to the listener. Ship-to changes and new logins rerun LoginTask;
 * logouts and failed authorization checks run LogoutTask, which clears the ship-to and restarts
 * the SDK session. The other session-changing methods expect startSession to have run first.
 */
package com.welviro.oetouch.managers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.BaseColumns;

import com.welviro.oetouch.R;
import com.welviro.oetouch.util.DateFormatter;
import com.welviro.oetouch.util.LogUtils;
import com.welviro.oetouch.model.Customer;
import com.welviro.oetouch.model.User;
import com.welviro.oetouch.model.UserAuthorizations;
import com.welviro.oetouch.provider.ProviderContract.SessionSettingsContract;
import com.welviro.sdk.ActivityAwareApplication;
import com.welviro.sdk.NovoUser;
import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.ObjectRequest;
import com.welviro.sdk.util.CollectionUtils;
import com.welviro.sdk.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * SessionManager class: manages a single user session
 * for the application. A single session consists of the
 * user object, users ship tos, and a ship to context object.
 *
 * A session can exist in the login stage, which is prior to
 * a ship to being selected, or can be completely initialized
 * with a user and ship to. You can use the presence of a ship
 * to to determine if a session is initialized, or use onShipToRequired
 * and onSessionAction on the SessionListener.
 *
 * A session starts by calling startSession, which launches
 * an asynchronous task to verify the user's session is authorized,
 * load the cart, and load the ship tos if necessary.
 *
 * Once a session is initialized, certain properties about
 * the user's privileges are available here as well, such as
 * whether or not the user can modify prices.
 *
 */
public class SessionManager {

    /**
     * Most callbacks run on the main thread from task onPostExecute. The exception is
     * onSessionChanged, which the start, change and logout methods call on their caller's thread.
     */
    public interface SessionListener {
        void onSessionChanged();
        void onSessionError(Exception error);
        void onSessionAction(SessionAction action);
        void onShipToRequired();
        void onShipTosAvailable(List<Customer> shipTos);
    }

    /**
     * Projection for the settings query; loadSession reads these columns by index, so this order
     * must match.
     */
    private interface SessionColumns {
        public static final String[] sessionColumns = new String[] {
                BaseColumns._ID,
                "sel_shipto",
                "last_interaction",
        };

    }

    public enum SessionAction {
        NewLogin,
        RecalledSession,
        ShipToChange,
    }

    /**
     * A rowId of -1 marks a session whose settings row has not yet been read or created.
     */
    public static class SessionData {
        public User user;
        public String shipToId;
        public long lastInteraction;    // meant for internal use only!
        public long rowId = -1;
        public long lastAuthCheck;      // meant for internal use only!
    }

    private static final String TAG = LogUtils.makeLogTag("UserSessionManager");


    /**
     * Held weakly so the session does not keep the listener alive; callbacks are skipped once the
     * listener has been collected.
     */
    private static WeakReference<SessionListener> listener;
    private static SessionData session;

    private static SessionListener getListener() {
        return (listener == null ? null : listener.get());
    }


    /**
     * Reads the first settings row or, when the table is empty, inserts one with an empty ship-to
     * and zero last interaction. Either way rowId is set, and saveSession needs it to target its
     * update.
     */
    private static void loadSession(Context context) {
        if(session.rowId >= 0) return;  // already loaded.

        ContentResolver resolver = context.getContentResolver();
        Cursor c = resolver.query(SessionSettingsContract.contentUri, SessionColumns.sessionColumns,null,null,null);
        if(c.moveToNext()) {
            session.rowId = c.getLong(0);
            session.shipToId = c.getString(1);
            session.lastInteraction = c.getLong(2);
        }
        else {
            ContentValues cv = new ContentValues();
            cv.put("sel_shipto", "");
            cv.put("last_interaction", 0L);
            Uri createdUri = resolver.insert(SessionSettingsContract.contentUri, cv);
            session.rowId = SessionSettingsContract.getIdFromUri(createdUri);
            session.lastInteraction = 0;
        }
        c.close();

    }

    /**
     * Periodic recheck started by checkSessionExpiry: customers get null and nothing happens,
     * while a non-customer whose refreshed authorizations deny login is logged out with the
     * no-auth message.
     */
    private static class AuthorizationCheckTask extends AsyncTask<Context, Void, UserAuthorizations> {
        private Context context;

        @Override
        protected UserAuthorizations doInBackground(Context... contexts) {
            // The context is kept for onPostExecute, which needs it for resources and for logout.
            context = contexts[0];
            if(!SessionManager.isCustomer()) {
                return refreshAuthorizations(context);
            }
            return null;
        }

        @Override
        protected void onPostExecute(UserAuthorizations authorizations) {
            if(authorizations != null) {
                if(!authorizations.isAuthorizedForLogin()) {
                    String message = context.getResources().getString(R.string.msg_user_no_auth);
                    SessionManager.logout(context, message);
                }
            }
        }
    }
    /**
     * Clears the stored ship-to in the background. Then, on the main thread, it reports to the
     * listener, replaces the session and restarts the SDK session with the given message.
     */
    private static class LogoutTask extends AsyncTask<Context, Void, Void> {
        private final String message;

        public LogoutTask(String message) {
            this.message = message;
        }

        @Override
        protected Void doInBackground(Context... contexts) {
            try {
                session.shipToId = null;
                session.lastInteraction = 0;

                saveSession(contexts[0]);

                // The cart is reloaded only while the user is still logged in according to
                // needsLogin.
                if(!needsLogin())
                    CartManager.reloadCart(contexts[0]);
            }
            catch(Exception e) {
                // the session is reset in onPostExecute either way
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            SessionListener listener = getListener();
            if(listener != null) {
                listener.onSessionError(null);
            }

            CartManager.notifyCartCountChanged();

            // A new SessionData has rowId -1, so the next LoginTask rereads the settings row; the
            // user is dropped too, so fetchUser loads it again.
            session = new SessionData();
            SessionTimeout.stopSession();
            com.welviro.sdk.SessionManager novoSessionManager = com.welviro.sdk.SessionManager.getInstance();
            if(novoSessionManager != null)
                novoSessionManager.restartWithError(this.message);
        }
    }

    /**
     * Does the session's blocking work off the main thread. Set the ship-to, action, error and
     * recalled options before execute, because doInBackground reads them.
     */
    private static class LoginTask extends AsyncTask<Context, Void, Context> {

        private String shipToId;
        private SessionAction action;
        private boolean showErrors;
        private Exception error;
        private boolean needsShipTo;
        private boolean multipleShipTos;
        private boolean recalled;
        private UserAuthorizations authorizations;

        /**
         * Precedence: a ship-to already in the session wins, then the user's default index if it
         * is in range, then a lone ship-to. With none, an error is set; with several,
         * multipleShipTos is set. E.g. index -1 with three ship-tos leaves the choice to the
         * listener.
         */
        private void selectDefaultShipTo(Context context) {
            if(!StringUtils.isNullOrEmpty(session.shipToId)) {
                applyShipBranch();
                return;
            } // ship to id supplied/remembered for this session

            Resources res = context.getResources();
            int defShipIndex = session.user.getDefaultShipToIndex();
            List<Customer> shipTos = session.user.getShipTos();
            if(shipTos == null) shipTos = Collections.emptyList();

            // use default
            if(defShipIndex >= 0 && defShipIndex < shipTos.size()) {
                setShipTo(context, shipTos.get(defShipIndex).getCustomerId());
            }
            else {
                int shipCount = shipTos.size();
                if(shipCount == 0) {
                    error = new Exception(res.getString(R.string.msg_no_auth_shiptos));
                } else if (shipCount == 1) {
                    setShipTo(context, shipTos.get(0).getCustomerId());
                } else {
                    multipleShipTos = true;
                }
            }
        }

        public void setShipToId(String shipToId) {
            this.shipToId = shipToId;
        }

        public void setShowErrors(boolean showErrors) {
            this.showErrors = showErrors;
        }

        public void setAction(SessionAction action) {
            this.action = action;
        }

        public void setRecalled(boolean recalled) {
            this.recalled = recalled;
        }

        @Override
        protected Context doInBackground(Context... contexts) {
            Context context = contexts[0];
            // Loaded first because setShipTo and selectDefaultShipTo save through rowId.
            loadSession(context);

            // Non-customers are checked at each login; a denied check returns early, and
            // onPostExecute then logs out.
            if(!SessionManager.isCustomer()) {
                authorizations = refreshAuthorizations(context);
                if(!authorizations.isAuthorizedForLogin()) {
                    return context;
                }
            }

            // An explicit ship-to replaces the remembered one and is saved before the user is
            // fetched. Its ship branch is applied again in selectDefaultShipTo once the user
            // exists.
            if(!StringUtils.isNullOrEmpty(shipToId)) {
                setShipTo(context, shipToId);
            }

            // Customers fetch without a ship-to, while non-customers need one for the cn
            // parameter; without it, the listener is asked to choose.
            if(SessionManager.isCustomer() || !StringUtils.isNullOrEmpty(session.shipToId)) {
                fetchUser(showErrors, context);
                if(error == null) {
                    selectDefaultShipTo(context);
                }
            }
            else {
                needsShipTo = true;
            }

            // NewLogin reloads the cart; otherwise only a recalled task reprices it, and the
            // reprice result becomes the task's error.
            if(action == SessionAction.NewLogin) {
                CartManager.reloadCart(context);
            }
            else if (recalled) {
                error = CartManager.repriceCart(context);
            }

            if (action == SessionAction.ShipToChange) {
                OrderManager.clearOverrides(context);
            }

            return context;
        }

        @Override
        protected void onPostExecute(final Context context) {

            SessionListener listener = getListener();
            // Without a live listener nothing is reported, not even the cart count.
            if(listener == null) return;

            // Called on every completion that has a live listener, including when error is null.
            listener.onSessionError(error);

            // An authorization denial takes priority over the ship-to and ready outcomes.
            if(authorizations != null && !authorizations.isAuthorizedForLogin()) {
                String message = context.getResources().getString(R.string.msg_user_no_auth);
                SessionManager.logout(context, message);
                return;
            }

            if(error == null) {
                if(needsShipTo) {
                    listener.onShipToRequired();
                }
                else if(multipleShipTos) {
                    listener.onShipTosAvailable(session.user.getShipTos());
                }
                else {
                    final boolean newLogin = action == SessionAction.NewLogin;
                    // Timeout tracking waits for whenReady. A new login stamps the current time
                    // first, and a user without a session timeout passes 0.
                    ActivityAwareApplication.get(context).whenReady(new ActivityAwareApplication.SessionReadyListener() {
                        @Override
                        public void onReady(Context context) {
                            long timeout = 0;
                            if(session.user != null && session.user.getSessionTimeout() != null) {
                                timeout = session.user.getSessionTimeout();
                            }
                            if(newLogin)
                                SessionManager.setLastInteraction(context, System.currentTimeMillis());
                            SessionTimeout.startSession(context, session.lastInteraction, timeout);
                        }
                    });

                    listener.onSessionAction(action);

                }
            }

            CartManager.notifyCartCountChanged();

        }

        private void fetchUser(boolean showErrors, Context context) {
            // An existing user is kept, so only startSession, startNewLogin and LogoutTask lead to
            // a refetch.
            if(session.user != null) return;
            ObjectRequest<User> request = ObjectRequest.GET("/commerce/users", User.class);
            if(!isCustomer()) {
                request.addQueryParam("cn", session.shipToId);
            }

            if(!showErrors) {
                // no.msg=1 is sent when errors are not to be shown. That is the case for recalled
                // sessions in startSession and always for the other start methods.
                request.addQueryParam("no.msg", "1");
            }

            NovoRestCall<User> call = new NovoRestCall<User>(request);
            NovoRestCall.Response<User> response = call.execute(context);
            session.user = response.result;

            // Digits default to 3 without a user, and 0 or anything above 3 also becomes 3, e.g. 4
            // is passed to DateFormatter as 3.
            int pricing = 3;
            if(session != null && session.user != null) {
                pricing = session.user.getPricingDigits();
            }
            if(pricing == 0 || pricing > 3) pricing = 3;
            DateFormatter.setPricingDigits(pricing);

            error = response.error;
        }
    }

    /**
     * 86400000 ms is 24 hours since the last authorization check. Customers never set
     * lastAuthCheck, so for them every call starts a task that then does nothing.
     */
    public static synchronized void checkSessionExpiry(Context context) {
        if(session == null) return;

        long currentTs = new Date().getTime();
        if (currentTs - session.lastAuthCheck > 86400000L) {
            new AuthorizationCheckTask().execute(context);
        }
    }

    public static synchronized User getUser() {
        return (session == null ? null : session.user);
    }
    /**
     * Resolves the stored id against the loaded user's ship-tos; returns null when there is no
     * session, id, user or match.
     */
    public static synchronized Customer getShipTo() {
        if(session == null || StringUtils.isNullOrEmpty(session.shipToId)) return null;

        List<Customer> shipTos = session.user != null ? session.user.getShipTos() : null;
        if(!CollectionUtils.hasItems(shipTos)) return null;

        for(Customer cust : shipTos) {
            if(cust.getCustomerId().equals(session.shipToId)) {
                return cust;
            }
        }
        return null;
    }

    public static synchronized String getShipToId() {
        return session != null ? session.shipToId : null;
    }

    /**
     * Reports false when the SDK session manager has no instance.
     */
    public static boolean needsLogin() {
        com.welviro.sdk.SessionManager novoSessionManager = com.welviro.sdk.SessionManager.getInstance();
        if(novoSessionManager == null) return false;

        return !NovoUser.isLoggedIn();
    }

    public static boolean canChangePrice() {
        User user = getUser();
        return user != null && user.getPriceChangeAllowed();
    }

    /**
     * Applies to customers only; because getShipTo returns null without a loaded user, the branch
     * update is reached only after fetchUser.
     */
    private static void applyShipBranch() {
        if(isCustomer()) {
            Customer shipTo = getShipTo();
            if(shipTo != null && !StringUtils.isNullOrEmpty(shipTo.getShipBranch())) {
                session.user.updateDefaultShipBranch(shipTo.getShipBranch());
            }
        }
    }

    public static boolean hasAuthorizedBuyers() {
        if(isCustomer()) return false;
        User user = getUser();
        return user != null && CollectionUtils.hasItems(user.getAuthorizedBuyers());
    }

    /**
     * A user the SDK does not consider valid also counts as a customer, which skips authorization
     * checks.
     */
    public static boolean isCustomer() {

        NovoUser novoUser = NovoUser.getCurrentUser();

        return !novoUser.isValidUser() || novoUser.getUserType() == NovoUser.UserType.Customer;
    }

    private static void setShipTo(Context context, String shipToId) {
        session.shipToId = shipToId;
        saveSession(context);
        applyShipBranch();
    }

    /**
     * Needs a session from startSession; clearing the user forces fetchUser to load it again, and
     * the cart is reloaded as a NewLogin.
     */
    public static void startNewLogin(Context context, String shipToId) {
        session.user = null;
        SessionListener listener = getListener();
        if(listener != null) {
            listener.onSessionChanged();
        }

        LoginTask task = new LoginTask();
        task.setShipToId(shipToId);
        task.setAction(SessionAction.NewLogin);
        task.setShowErrors(false);
        task.execute(context.getApplicationContext());
    }

    /**
     * Keeps the loaded user, so fetchUser is skipped. recalled is set, so a plain ship-to change
     * reprices the cart and clears order overrides, while newLogin reloads the cart instead.
     */
    public static void startShipToChange(Context context, String shipToId, boolean newLogin) {
        SessionListener listener = getListener();
        if(listener != null) {
            listener.onSessionChanged();
        }
        SessionAction action = newLogin ? SessionAction.NewLogin : SessionAction.ShipToChange;
        LoginTask task = new LoginTask();
        task.setShipToId(shipToId);
        task.setAction(action);
        task.setShowErrors(false);
        task.setRecalled(true);
        task.execute(context.getApplicationContext());
    }

    public static synchronized  void logout(Context context, String message) {
        if(session == null) return;

        SessionListener listener = getListener();
        if(listener != null) {
            listener.onSessionChanged();
        }

        new LogoutTask(message).execute(context.getApplicationContext());
    }

    public static void clearShipTo(Context context) {
        logout(context, null);
    }


    /**
     * A fresh SessionData makes LoginTask reread the settings row. A recalled session hides fetch
     * errors and, because setRecalled is left false, neither reloads nor reprices the cart.
     */
    public static void startSession(Context context, SessionListener listener, boolean recalled) {

        SessionManager.listener = new WeakReference<SessionListener>(listener);
        session = new SessionData();

        if(listener != null) {
            listener.onSessionChanged();
        }

        SessionAction action = recalled ? SessionAction.RecalledSession : SessionAction.NewLogin;
        LoginTask task = new LoginTask();
        task.setAction(action);
        task.setShowErrors(!recalled);
        task.execute(context.getApplicationContext());
    }

    public static boolean canUseCredits() {
        User user = getUser();
        return user != null && user.getCreditsAllowed();
    }

    private static UserAuthorizations refreshAuthorizations(Context context) {
        UserAuthorizations auth = AuthorizationManager.getAuthorizations(context);
        if(session != null) {
            session.lastAuthCheck = new Date().getTime();
        }
        return auth;
    }

    /**
     * Writes the ship-to and last interaction to the row with rowId, so loadSession must have run
     * first.
     */
    private static void saveSession(Context context) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues cv = new ContentValues();
        cv.put("sel_shipto", session.shipToId);
        cv.put("last_interaction", session.lastInteraction);
        resolver.update(SessionSettingsContract.contentUri, cv, BaseColumns._ID + " = ?", new String[] {
                Long.toString(session.rowId)
        });
    }

    /**
     * The in-memory timestamp changes at once, while the write happens on a background task.
     */
    public static void setLastInteraction(Context context, long timestamp) {
        if(session == null) return;

        session.lastInteraction = timestamp;

        new AsyncTask<Context,Void,Void>() {
            @Override
            protected Void doInBackground(Context... contexts) {
                saveSession(contexts[0]);
                return null;
            }

        }.execute(context.getApplicationContext());
    }
}
