/*
 * Adapts the platform fingerprint callbacks to a two-method listener. setup stores the listener
 * and context, and startAuthentication starts a scan with a fresh CancellationSignal. Each error,
 * help or failure callback becomes a numeric code plus a one-field JSON description sent to
 * authenticationFailed. A lockout stores the current time under the fingerprint_attempt preference
 * and a success removes it, so that value exists only between a lockout and the next success.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

import prefs.PreferenceHelper;

public class FingerprintHandler extends FingerprintManager.AuthenticationCallback {
    /**
     * Replaced on each startAuthentication, so cancel stops only the most recent scan; it is null
     * until the first start, which is why cancel checks it.
     */
    private CancellationSignal cancellationSignal;
    private Context context;
    private long lastAttemptTime = 0;

    public final void cancel() {
        if (cancellationSignal != null) cancellationSignal.cancel();
    }

    /**
     * setup must run first, because every callback below uses listener and context without a null
     * check. No flags and no Handler are passed to authenticate.
     */
    public final void startAuthentication(FingerprintManager fingerprintManager, FingerprintManager.CryptoObject cryptoObject) {
        cancellationSignal = new CancellationSignal();
        fingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, this, null);
    }

    private AuthListener listener;

    interface AuthListener {
        void authenticationFailed(int errCode, String msg);

        void authenticationSucceeded(FingerprintManager.AuthenticationResult result);
    }

    public final void setup(AuthListener listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    public void onAuthenticationError(int errMsgId, CharSequence errString) {
        // Map platform error codes to SDK status codes; others pass through unchanged
        int errorType = errMsgId;
        String description = null;
        // For example, FINGERPRINT_ERROR_NO_SPACE and FINGERPRINT_ERROR_UNABLE_TO_PROCESS both
        // become 8, while an unlisted code such as a vendor error reaches the listener with its
        // platform value.
        switch (errMsgId) {
            case FingerprintManager.FINGERPRINT_ERROR_HW_UNAVAILABLE:
                errorType = 5;
                break;
            case FingerprintManager.FINGERPRINT_ERROR_UNABLE_TO_PROCESS:
            case FingerprintManager.FINGERPRINT_ERROR_NO_SPACE:
                errorType = 8;
                break;
            case FingerprintManager.FINGERPRINT_ERROR_TIMEOUT:
                errorType = 9;
                break;
            case FingerprintManager.FINGERPRINT_ERROR_CANCELED:
            case FingerprintManager.FINGERPRINT_ERROR_USER_CANCELED:
                errorType = 3;
                break;
            // Lockout is the only case with a side effect: the time in milliseconds is kept in the
            // field and, as a decimal string, in preferences.
            case FingerprintManager.FINGERPRINT_ERROR_LOCKOUT:
                lastAttemptTime = System.currentTimeMillis();
                PreferenceHelper.setValue(context, "fingerprint_attempt", String.valueOf(lastAttemptTime));
                errorType = 10;
                break;

        }

        // String.valueOf turns a null platform message into the text null rather than throwing.
        description = String.format("{\"DESCRIPTION\":\"%s\"}", String.valueOf(errString));

        listener.authenticationFailed(errorType, description);
    }

    @Override
    public void onAuthenticationFailed() {
        // A rejected finger does not end the session, so the platform can call this several times
        // during one scan.
        int errorType = 11;
        String description = String.format("{\"DESCRIPTION\":\"Authentication failed\"}");
        listener.authenticationFailed(errorType, description);
    }

    @Override
    public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
        // Help messages share the failure channel with errors, so the listener can tell them apart
        // only by the code.
        int errorType = helpMsgId;

        switch (errorType) {
            case FingerprintManager.FINGERPRINT_ACQUIRED_IMAGER_DIRTY:
                errorType = 2;
                break;
            case FingerprintManager.FINGERPRINT_ACQUIRED_TOO_FAST:
                errorType = 4;
                break;
        }

        String desc = String.format("{\"DESCRIPTION\":\"%s\"}", String.valueOf(helpString));
        listener.authenticationFailed(errorType, desc);
    }

    @Override
    public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
        // Clears the lockout marker both in memory and in preferences.
        this.lastAttemptTime = 0;
        PreferenceHelper.removeValue(context, "fingerprint_attempt");
        listener.authenticationSucceeded(result);
    }
}
