package com.teltevio.stonepass.libstonepass_sdk;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Log;

/**
 * Connects a fingerprint result to UAF processing, and the SDK listener ends up with one success
 * or failure call.
 */
final class FidoAuthCallback implements FingerprintHandler.AuthListener {
	final SSUserManager.SSFidoListener listener;
	private SSUserManager manager;
	private String authType;
	private Activity activity;
	private String serviceId;
	private String username;
	private String challenge;
	private String origin;

	FidoAuthCallback(SSUserManager manager,
							SSUserManager.SSFidoListener listener,
							String authType,
							Activity activity,
							String serviceId,
							String username,
							String challenge,
							String origin) {
		this.manager = manager;
		this.listener = listener;
		this.authType = authType;
		this.activity = activity;
		this.serviceId = serviceId;
		this.username = username;
		this.challenge = challenge;
		this.origin = origin;
	}

	@Override
	public final void authenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		// In plain fingerprint mode the flow ends here with status 99, and UAF processing never
		// runs.
		if (authType.equalsIgnoreCase("FINGERPRINT")) {
			listener.authenticationSucceeded("{\"statusCode\":99}");
			return;
		}

		// An authType equal to this literal is reported as failure 6 before any cipher is used.
		if(authType.equalsIgnoreCase("[{\"challenge\":\"\"}]")) {
			listener.authenticationFailed(6, "{\"DESCRIPTION\":\"message error\"}");
			return;
		}
		// If the result carries no crypto object, or reading the cipher fails, manager.mCipher
		// keeps its earlier value.
		FingerprintManager.CryptoObject crypt = result.getCryptoObject();
		if (crypt != null) {
			try {
				manager.mCipher = crypt.getCipher();
			} catch (Exception e) {
				Log.d(SSUserManager.TAG, "[setFidoListener][Crypto] " + e.getMessage());
			}
		}
		// The UAF outcome comes back through StatusCodeEventListener, which turns status codes
		// into listener calls.
		manager.mUAFClient.process(new StatusCodeEventListener(this), SSUserManager.mContext,
								   manager.mCipher, activity, serviceId,
								   username, challenge, origin, SSUserManager.mAlgorithm);
	}

	@Override
	public final void authenticationFailed(int errorCode, String errorMessage) {
		listener.authenticationFailed(errorCode, errorMessage);
	}
}
