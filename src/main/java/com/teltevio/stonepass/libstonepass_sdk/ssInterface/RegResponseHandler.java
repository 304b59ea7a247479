/*
 * Turns a registration response into JSON through the client's registration responder. It adds
 * PUBTYPE and the alias-named key as PUBDATA, then passes the JSON to the client's listener.
 */
package com.teltevio.stonepass.libstonepass_sdk.ssInterface;

import android.app.Activity;
import android.util.Base64;

import crypto.CryptoHelper;

import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

import java.security.PublicKey;

import org.json.JSONObject;

final class RegResponseHandler  implements RequestDispatcher.ResponseListener {
	private UAFClient client;
	private String keyAlias;
	private String pubType;

	RegResponseHandler(UAFClient client, String keyAlias, String pubType) {
		this.client = client;
		this.keyAlias = keyAlias;
		this.pubType = pubType;
	}

	@Override
	public final void onResult(Activity activity, String username, String msg) {
		try {
			String resp = client.regProcessor.buildResponseJson(msg);
			JSONObject json = new JSONObject(resp);
			try {
				PublicKey pubUAuth = CryptoHelper.getPublicKey(this.keyAlias);
				// Keeps only the raw key bits of the X.509 SubjectPublicKeyInfo, without the
				// algorithm identifier, as single-line Base64.
				String pubKeyBase64 = Base64.encodeToString(SubjectPublicKeyInfo.getInstance(pubUAuth.getEncoded()).getPublicKeyData().getBytes(), Base64.NO_WRAP);
				json.put("PUBTYPE", pubType);
				json.put("PUBDATA", pubKeyBase64);
				client.listener.onReceivedEvent(activity, json.toString());
			} catch (Exception e) {
				// Key lookup or encoding failed, so the JSON goes out without PUBTYPE and PUBDATA.
				client.listener.onReceivedEvent(activity, json.toString());
			}
		} catch (Exception e) {
			e.getStackTrace();
			// Building the JSON failed, so the raw msg is forwarded.
			client.listener.onReceivedEvent(activity, msg);
		}
	}
}
