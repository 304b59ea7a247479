/*
 * Turns a UAF client event into a success or failure callback on an SSFidoListener. A message with
 * no "statusCode" text, or with status 0, counts as success; any other status counts as failure.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.app.Activity;

import com.teltevio.stonepass.libstonepass_sdk.ssInterface.UAFClient;

import org.json.JSONException;
import org.json.JSONObject;

final class ErrorMappingFidoListener implements UAFClient.FidoEventListener {
	private SSUserManager.SSFidoListener listener;

	ErrorMappingFidoListener(SSUserManager manager, SSUserManager.SSFidoListener listener) {
		this.listener = listener;
	}

	@Override
	public final void onReceivedEvent(Activity activity, String message) {
		if (message.contains("statusCode")) {
			// 255 is the fallback code for statuses 1 and 2. It is also used when the message is
			// not JSON with an integer statusCode, and then the raw message is passed on.
			int errorCode = 255;
			try {
				int statusCode = new JSONObject(message).getInt("statusCode");
				if (statusCode == 0) {
					listener.authenticationSucceeded(message);
					return;
				}

				String lastMessage = "";
				// Status codes 1 and 2 are reported with error code 255
				if (statusCode == 1) {
					lastMessage = "{\"DESCRIPTION\":\"Error_1\"}";
				} else if (statusCode == 2) {
					lastMessage = "{\"DESCRIPTION\":\"Error_2\"}";
				} else {
					// Other statuses become the error code with an empty description, e.g. status
					// 7 gives authenticationFailed(7, "").
					errorCode = statusCode;
				}

				listener.authenticationFailed(errorCode, lastMessage);
			} catch (JSONException e) {
				listener.authenticationFailed(errorCode, message);
			}
		} else {
			listener.authenticationSucceeded(message);
		}
	}
}
