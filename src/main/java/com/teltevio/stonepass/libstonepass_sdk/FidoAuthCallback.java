/*
 * Resumes a FIDO operation after a successful fingerprint prompt. It stores the cipher unlocked by
 * the prompt in the manager and passes it, along with the user name, UAF request, PIN and
 * authenticator captured at construction, to the manager's UAF client. StatusCodeEventListener
 * maps the client's reply back to the same listener, while fingerprint failures go straight to it.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.app.Activity;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Log;

final class FidoAuthCallback implements FingerprintHandler.AuthListener {
	/**
	 * Package-visible so that StatusCodeEventListener can report the UAF outcome to it.
	 */
	final SSUserManager.SSFidoListener listener;
	private SSUserManager manager;
	private String request;
	private Activity activity;
	private String userName;
	private String uafRequest;
	private String pin;
	private String authenticator;

	FidoAuthCallback(SSUserManager manager,
							SSUserManager.SSFidoListener listener,
							String request,
							Activity activity,
							String userName,
							String uafRequest,
							String pin,
							String authenticator) {
		this.manager = manager;
		this.listener = listener;
		this.request = request;
		this.activity = activity;
		this.userName = userName;
		this.uafRequest = uafRequest;
		this.pin = pin;
		this.authenticator = authenticator;
	}

	@Override
	public final void authenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		// A FINGERPRINT-only request ends after the scan and reports status 99 as success without
		// calling the UAF client.
		if (request.equalsIgnoreCase("FINGERPRINT")) {
			listener.authenticationSucceeded("{\"statusCode\":99}");
			return;
		}

		// A request equal to this literal is reported as failure 6 before any cipher is used.
		if(request.equalsIgnoreCase("[{\"challenge\":\"\"}]")) {
			listener.authenticationFailed(6, "{\"DESCRIPTION\":\"message error\"}");
			return;
		}
		// When the result carries no crypto object, the manager's earlier mCipher is used as it
		// is.
		FingerprintManager.CryptoObject crypt = result.getCryptoObject();
		if (crypt != null) {
			try {
				manager.mCipher = crypt.getCipher();
			} catch (Exception e) {
				Log.d(SSUserManager.TAG, "[setFidoListener][Crypto] " + e.getMessage());
			}
		}
		manager.mUAFClient.process(new StatusCodeEventListener(this), SSUserManager.mContext,
								   manager.mCipher, activity, userName,
								   uafRequest, pin, authenticator, SSUserManager.mAlgorithm);
	}

	@Override
	public final void authenticationFailed(int errorCode, String errorMessage) {
		listener.authenticationFailed(errorCode, errorMessage);
	}
}
