/*
 * Wraps the platform fingerprint API for login. Static checks report whether a sensor exists,
 * whether fingerprint login is switched on in the session manager, and whether it can be used
 * right now. authenticateFingerprint starts a scan and returns a FingerprintCallback that passes
 * platform events on to an AuthListener. Each entry point returns false or null below API 23, so
 * older devices never reach FingerprintManager.
 */
package com.welviro.sdk.security;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;

import com.welviro.sdk.NovoSdk;

public class FingerprintHelper {
  public interface AuthListener {
    void onHelp(CharSequence helpString);
    void onResult(boolean success, CharSequence message);
    void onFailed();
  }

  @TargetApi(Build.VERSION_CODES.M)
  public static class FingerprintCallback extends FingerprintManager.AuthenticationCallback {
    /**
     * Each callback makes its own signal and hands it to authenticate, so cancel() stops only the
     * scan this object started.
     */
    private CancellationSignal cancellationSignal = new CancellationSignal();
    private AuthListener listener;

    public FingerprintCallback(AuthListener listener) {
      this.listener = listener;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
      if (listener != null) {
        listener.onResult(false, errString);
      }
    }

    @Override
    public void onAuthenticationFailed() {
      if (listener != null) {
        listener.onFailed();
      }
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
      if (listener != null) {
        listener.onHelp(helpString);
      }
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
      if (listener != null) {
        listener.onResult(true, null);
      }
    }

    /**
     * The listener is cleared before cancelling, so any event the platform still delivers is
     * dropped. A second call finds the signal null and does nothing.
     */
    public void cancel() {
      listener = null;
      if (cancellationSignal != null) {
        cancellationSignal.cancel();
        cancellationSignal = null;
      }
    }
  }

  public static boolean isFingerprintHardwareDetected(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }
    FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
    return fingerprintManager != null && fingerprintManager.isHardwareDetected();
  }

  public static boolean isFingerprintLoginEnabled(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }
    return isFingerprintHardwareDetected(context) && NovoSdk.getSessionManager().isUseFingerprint();
  }

  public static boolean isFingerprintLoginReady(Context context) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return false;
    }
    FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
    // Adds enrolled fingerprints and cached credentials to the enabled check. For example, a
    // sensor that is present with the setting on but no credentials stored yet gives false.
    return fingerprintManager != null && fingerprintManager.isHardwareDetected() &&
            fingerprintManager.hasEnrolledFingerprints() &&
            NovoSdk.getSessionManager().isUseFingerprint() &&
            SecureCredentials.getCachedCredentials() != null;
  }

  public static boolean setFingerprintLoginEnabled(Context context, boolean enabled) {
    // The stored flag is forced to false when no sensor is found. Asking to enable on a device
    // without one therefore saves false and returns false.
    enabled &= isFingerprintHardwareDetected(context);
    NovoSdk.getSessionManager().setUseFingerprint(enabled);
    return enabled;
  }

  public static FingerprintCallback authenticateFingerprint(Context context, AuthListener listener) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
      return null;
    }
    FingerprintManager fingerprintManager = context.getSystemService(FingerprintManager.class);
    if (fingerprintManager == null) {
      return null;
    }
    FingerprintCallback callback =  new FingerprintCallback(listener);
    // No crypto object and no flags are passed. The callback's own cancellation signal ties this
    // scan to callback.cancel().
    fingerprintManager.authenticate(null, callback.cancellationSignal, 0, callback, null);
    return callback;
  }
}
