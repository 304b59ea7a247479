/*
 * Forwards the dispatched deregistration response string unchanged to the client's event listener.
 */
package com.teltevio.stonepass.libstonepass_sdk.ssInterface;

import android.app.Activity;

final class DeregResponseHandler implements RequestDispatcher.ResponseListener {
	private UAFClient client;

	DeregResponseHandler(UAFClient client) {
		this.client = client;
	}

	@Override
	public final void onResult(Activity activity, String id, String resp) {
		try {
			// Nothing is added to resp, unlike the registration and authentication handlers.
			client.listener.onReceivedEvent(activity, resp);
		} catch (Exception e) {
			e.getStackTrace();
			client.listener.onReceivedEvent(activity, resp);
		}
	}
}
