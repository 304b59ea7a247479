/*
 * Maps the UAF client's reply to the callback's listener following the same rules as
 * ErrorMappingFidoListener, and adds descriptions for statuses 6 and 255.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.app.Activity;

import com.teltevio.stonepass.libstonepass_sdk.ssInterface.UAFClient;

import org.json.JSONException;
import org.json.JSONObject;

final class StatusCodeEventListener implements UAFClient.FidoEventListener {
	private FidoAuthCallback callback;

	StatusCodeEventListener(FidoAuthCallback callback) {
		this.callback = callback;
	}

	@Override
	public final void onReceivedEvent(Activity activity, String message) {
		if (message.contains("statusCode")) {
			// The fallback for statuses 1 and 2, and for a message that is not JSON with an
			// integer statusCode; in that last case the raw message is passed on.
			int errorCode = 255;
			try {
				int statusCode = new JSONObject(message).getInt("statusCode");
				if (statusCode == 0) {
					callback.listener.authenticationSucceeded(message);
					return;
				}

				String lastMessage = "";
				// Status codes 1 and 2 are reported with error code 255
				if (statusCode == 1) {
					lastMessage = "{\"DESCRIPTION\":\"Error_1\"}";
				} else if (statusCode == 2) {
					lastMessage = "{\"DESCRIPTION\":\"Error_2\"}";
				} else {
					if (statusCode == 6) {
						lastMessage = "{\"DESCRIPTION\":\"fcode or opcode error\"}";
					} else if (statusCode == 255) {
						lastMessage = "{\"DESCRIPTION\":\"authenticator type error\"}";
					}
					// Every other status keeps its own code. For example, status 6 gives code 6
					// with the fcode description, and status 9 gives code 9 with an empty
					// description.
					errorCode = statusCode;
				}

				callback.listener.authenticationFailed(errorCode, lastMessage);
			} catch (JSONException e) {
				callback.listener.authenticationFailed(errorCode, message);
			}
		} else {
			callback.listener.authenticationSucceeded(message);
		}
	}
}
