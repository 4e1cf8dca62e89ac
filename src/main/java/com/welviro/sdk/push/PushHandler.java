/*
 * Callbacks for parsed push payloads and for the first message a receiver handles, each given a
 * Context.
 */
package com.welviro.sdk.push;

import android.content.Context;

public interface PushHandler {

	public void onPushReceived(PushPayload payload, Context context);

	public void onFirstMessage(Context context);
}
