/*
 * Sends a request to the platform server: executeAsync wraps a new call in a NovoRestTask and
 * forwards the task's value and error to the completion. The call overrides getBaseURL to read the
 * platform URL from the SDK configuration, and getHeaders to add basic authorization when a key
 * was attached before the task starts.
 */
package com.welviro.sdk.rest;

import android.content.Context;
import android.util.Base64;

import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.tasks.NovoTask;
import com.welviro.sdk.tasks.NovoTaskResult;
import com.welviro.sdk.util.Completion;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A call to the platform server (login, accounts, subscriptions, installations, analytics),
 * whose base URL is {@link RestConfiguration#getPlatformBaseURL}. Sends no account headers; a
 * {@link PlatformKey} travels as HTTP basic authorization.
 */
public class PlatformCall<T> extends NovoRestCall<T> {

    public static class PlatformKey {
        private final String appId;
        private final String secret;

        public PlatformKey(String appId, String secret) {
            this.appId = appId;
            this.secret = secret;
        }
    }

    private PlatformKey platformKey;

    public PlatformCall(ObjectRequest<T> request) {
        super(request);
    }

    /**
     * Runs the request in the background; the completion, if any, gets the result or the error on
     * the main thread.
     */
    public static <T> void executeAsync(Context context, ObjectRequest<T> request, Completion<T, Exception> completion) {
        executeAsync(context, request, null, completion);
    }

    public static <T> void executeAsync(Context context, ObjectRequest<T> request, PlatformKey key,
                                        final Completion<T, Exception> completion) {
        PlatformCall<T> call = new PlatformCall<>(request);
        // The key is stored on the call before execute so getHeaders can see it; a null key sends
        // no Authorization header.
        call.platformKey = key;
        new NovoRestTask<>(call).execute(context, new NovoTask.OnTaskCompleteListener() {
            @Override
            public void onTaskComplete(NovoTask sender, NovoTaskResult result) {
                // A null completion lets the request run with its outcome unreported.
                if (completion != null) {
                    completion.onComplete(result.<T>getValue(), result.getError());
                }
            }
        });
    }

    @Override
    protected String getBaseURL(Context context) {
        return NovoSdk.getConfiguration().getPlatformBaseURL(context);
    }

    @Override
    protected Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<>();
        if (platformKey != null) {
            // With appId a and secret b the credentials are a:b, sent as Basic YTpi; NO_WRAP keeps
            // the encoded value free of line breaks, which a header value can't contain.
            String credentials = platformKey.appId + ":" + platformKey.secret;
            headers.put("Authorization", "Basic "
                    + Base64.encodeToString(credentials.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        }
        return headers;
    }
}
