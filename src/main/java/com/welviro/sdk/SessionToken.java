/*
 * Represents an access token with an optional expiry and obtains one from the /security/token
 * endpoint. requestToken builds a client-credentials form, and postTokenRequest encodes it and
 * runs it as a NovoRestTask. The resulting TokenResponse is turned into a SessionToken or an error
 * delivered to the Completion. fromAlias rebuilds a token from the values cached on a user alias.
 */
package com.welviro.sdk;

import android.content.Context;

import com.welviro.sdk.rest.NovoRestCall;
import com.welviro.sdk.rest.NovoRestTask;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.util.Completion;
import com.welviro.sdk.util.JsonModel;
import com.welviro.sdk.util.StringUtils;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SessionToken {

    private String accessToken;
    private Date expiresOn;

    public Date getExpiresOn() {
        return expiresOn;
    }

    public static SessionToken fromAlias(NovoUser.Alias alias) {
        // A null alias yields null rather than an empty token, so callers of
        // getCurrentSessionToken must check for null.
        if (alias == null) return null;

        SessionToken token = new SessionToken();
        token.accessToken = alias.getToken();
        token.expiresOn = alias.getTokenExpiresOn();
        return token;
    }

    public static void requestToken(final Context context, NovoAccount account, String clientId, String clientSecret,
                                    String username, final Completion<SessionToken, Exception> completion) {
        Map<String, String> formParams = new HashMap<String, String>();
        formParams.put("client_id", clientId);
        formParams.put("client_secret", clientSecret);
        formParams.put("username", username);
        formParams.put("grant_type", "client_credentials");

        postTokenRequest(context, account, formParams, completion);
    }

    private static void postTokenRequest(final Context context, NovoAccount account, Map<String, String> formParams,
                                         final Completion<SessionToken, Exception> completion) {
        // formData stays null when formParams is null, and that null is what setRequestData
        // receives.
        byte[] formData = null;
        if (formParams != null) {
            String encodedParams = StringUtils.urlEncodedFormString(formParams);
            // getBytes() without a charset uses the platform default charset.
            formData = encodedParams.getBytes();
        }

        NovoRestCall<TokenResponse> call = new NovoRestCall<TokenResponse>(TokenResponse.class);
        call.setRequestMethod("POST");
        call.setRequestContentType("application/x-www-form-urlencoded");
        call.setResourcePath("/security/token");
        call.setRequestData(formData);
        call.setRequestAccount(account);

        NovoRestTask<TokenResponse> task = new NovoRestTask<TokenResponse>(call);
        task.execute(context, new NovoTask.OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(NovoTask task, NovoTaskResult taskResult) {
                // The value is read before the failure check but is only used on the branches
                // where the task did not fail.
                TokenResponse response = taskResult.getValue();

                // A failed task reports msg_auth_failed with the task error as cause; a task that
                // succeeded without a token reports msg_auth_denied with no cause.
                if (taskResult.failed()) {
                    Exception error = new Exception(context.getResources().getString(StringIds.msg_auth_failed), taskResult.getError());
                    completion.onComplete(null, error);
                } else if (StringUtils.isNullOrEmpty(response.getAccessToken())) {
                    Exception error = new Exception(context.getResources().getString(StringIds.msg_auth_denied));
                    completion.onComplete(null, error);
                } else {
                    // Expiry is counted from when this callback runs, not from when the server
                    // issued the token, so expiresIn 3600 gives a time one hour after the response
                    // is handled. A missing expiresIn leaves expiresOn null.
                    Calendar expiry = null;
                    if (response.expiresIn != null) {
                        expiry = Calendar.getInstance();
                        expiry.add(Calendar.SECOND, response.expiresIn);
                    }

                    SessionToken token = new SessionToken();
                    token.accessToken = response.getAccessToken();
                    token.expiresOn = expiry == null ? null : expiry.getTime();
                    completion.onComplete(token, null);
                }
            }
        });
    }

    public String getAccessToken() {
        return accessToken;
    }

    @JsonModel
    public static class TokenResponse {

        private String accessToken;
        /**
         * Integer rather than int, so an absent value stays null and can be told apart from zero.
         */
        private Integer expiresIn;

        public String getAccessToken() {
            return accessToken;
        }

        public Integer getExpiresIn() {
            return expiresIn;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }

        public void setExpiresIn(Integer expiresIn) {
            this.expiresIn = expiresIn;
        }
    }
}
