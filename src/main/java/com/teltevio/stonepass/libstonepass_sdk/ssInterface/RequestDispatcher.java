/*
 * Hands a prepared UAF message to the request layer and relays its callback to the listener set by
 * the latest dispatch.
 */
package com.teltevio.stonepass.libstonepass_sdk.ssInterface;

import android.app.Activity;

import uaf.request.Request;

import javax.crypto.Cipher;

public class RequestDispatcher implements Request.ResponseCallback {
	public interface ResponseListener {
		void onResult(Activity activity, String username, String msg);
	}

	private ResponseListener listener = null;

	public RequestDispatcher() {
	}

	@Override
	public void onResponse(String msg) {
		// The listener always receives null for the activity and for the id.
		listener.onResult(null, null, msg);
	}

	public final void dispatch(ResponseListener listener, Activity activity,
	Cipher cipher, String username, String origin, String msg, String aaid, String pubType) {
		// Set before process() so that a response delivered during that call already finds its
		// listener.
		this.listener = listener;
		Request.createRequest(activity, cipher, username, origin, msg, aaid, pubType, this).process();
	}
}
