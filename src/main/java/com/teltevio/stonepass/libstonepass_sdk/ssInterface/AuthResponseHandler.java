package com.teltevio.stonepass.libstonepass_sdk.ssInterface;

import android.app.Activity;

import uaf.asm.AuthRequest;
import uaf.message.RequestMessage;

import auth.AuthKeyInfo;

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
	 * Both inner paths send the built JSON with USERNAME added, and KEYID when the request named
	 * the accepted keys. An empty keyInfos array throws and lands in the same catch. If building
	 * the response fails, the raw msg is forwarded instead.
	 */
	@Override
	public final void onResult(Activity activity, String id, String msg) {
		try {
			String resp = client.authProcessor.buildResponseJson(msg);
			JSONObject json = new JSONObject(resp);
			json.put("USERNAME", username);
			try {
				RequestMessage<AuthRequest> authReq = RequestMessage.fromJson(message, AuthRequest.class);
				AuthKeyInfo[] keyInfos = authReq.request.keyInfos;
				if (keyInfos != null){
					AuthKeyInfo keyInfo = keyInfos[0];
					json.put("KEYID", keyInfo.keyID);
					client.listener.onReceivedEvent(activity, json.toString());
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
