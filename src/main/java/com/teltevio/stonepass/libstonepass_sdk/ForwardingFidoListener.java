/*
 * Passes every UAF client message to the listener as success and never inspects a status code.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.app.Activity;

import com.teltevio.stonepass.libstonepass_sdk.ssInterface.UAFClient;

final class ForwardingFidoListener implements UAFClient.FidoEventListener {
	private SSUserManager.SSFidoListener listener;

	ForwardingFidoListener(SSUserManager manager, SSUserManager.SSFidoListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onReceivedEvent(Activity activity, String message) {
		listener.authenticationSucceeded(message);
	}
}
