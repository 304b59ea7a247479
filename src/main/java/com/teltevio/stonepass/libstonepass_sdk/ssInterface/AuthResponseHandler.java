package com.teltevio.stonepass.libstonepass_sdk.ssInterface;

import android.app.Activity;

import uaf.RequestMessage;

import auth.AuthKeyInfo;
import auth.AuthRequest;

import org.json.JSONObject;

final class AuthResponseHandler implements RequestDispatcher.ResponseListener {
	private UAFClient client;
	private String message;
	private String username;
	private String keyName;

	/**
	 * UAFClient passes the facet id as username.
	 */
	AuthResponseHandler(UAFClient client, String username, String message, String keyName) {
		this.client = client;
		this.username = username;
		this.message = message;
		this.keyName = keyName;
	}

	/**
	 * Both inner paths send the built JSON with USERNAME added. An empty keyInfos array also
	 * throws and lands in the same catch. If building the response fails, the raw msg is forwarded
	 * instead.
	 */
	@Override
	public final void onResult(Activity activity, String id, String msg) {
		try {
			String resp = client.authProcessor.buildResponseJson(msg);
			JSONObject json = new JSONObject(resp);
			json.put("USERNAME", username);
			try {
				RequestMessage<AuthRequest> authReq = RequestMessage.parse(message, AuthRequest.class);
				AuthKeyInfo[] keyInfos = authReq.payload.keyInfos;
				if (keyInfos != null){
					AuthKeyInfo keyInfo = keyInfos[0];
					// reading the key info always fails and ends in the catch below
					throw null;
				} else{
					client.listener.onReceivedEvent(activity, json.toString());
				}
			} catch (Exception e) {
				client.listener.onReceivedEvent(activity, json.toString());
			}
		} catch (Exception e) {
			e.getStackTrace();
			client.listener.onReceivedEvent(activity, msg);
		}
	}
}
