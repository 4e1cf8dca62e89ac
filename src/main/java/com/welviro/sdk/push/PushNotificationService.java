package com.welviro.sdk.push;

import com.welviro.sdk.NovoSdk;
import com.welviro.sdk.SessionManager;
import com.welviro.sdk.taskui.TaskActivity;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class PushNotificationService extends FirebaseMessagingService {

	private static final String TAG = PushNotificationService.class.getName();

	private static PushHandler pushListener;

	private boolean registered;

	@Override
	public void onMessageReceived(RemoteMessage remoteMessage) {
		// Messages that arrive before register has supplied a handler are dropped.
		if (pushListener == null) {
			return;
		}
		// onFirstMessage runs once per service instance, before that instance passes on its first
		// payload.
		if (!registered) {
			registered = true;
			pushListener.onFirstMessage(getApplicationContext());
		}
		PushPayload pushPayload = PushPayload.fromRemoteMessage(remoteMessage);
		pushListener.onPushReceived(pushPayload, getApplicationContext());
	}

	@Override
	public void onNewToken(String token) {
		String pushIdForLog = "------------------------------------ Push ID ----------------------------------------" +
				"\n" + token;
		// Every new token registers the device again with the session. Before the session exists
		// the token is only stored; the installation registered at login sends it.
		SessionManager sessionManager = SessionManager.getInstance();
		if (sessionManager != null) {
			sessionManager.registerDevice(getApplicationContext(), token);
		} else {
			NovoSdk.getSessionManager().setPushRegistrationId(token);
		}
	}

	public static void register(PushHandler pushHandler, TaskActivity taskActivity) {
		// Only the first handler is kept, and later calls return without checking Play services
		// again.
		if (pushListener != null) {
			return;
		}
		pushListener = pushHandler;
		GoogleApiAvailability googleApi = GoogleApiAvailability.getInstance();
		int status = googleApi.isGooglePlayServicesAvailable(taskActivity);
		// Ask the user to install or update Google Play services when they are missing
		if (status != ConnectionResult.SUCCESS) {
			googleApi.makeGooglePlayServicesAvailable(taskActivity);
		}
	}
}
