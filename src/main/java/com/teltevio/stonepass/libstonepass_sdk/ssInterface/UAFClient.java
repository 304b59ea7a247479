/*
 * Routes a UAF message to registration, authentication or deregistration. process maps the aaid to
 * a one-based category, builds the three responders and a dispatcher, and unwraps
 * uafProtocolMessage if present. parseMessage then picks a branch by the quoted operation tag.
 * Each branch dispatches the responder output with a matching handler that reads listener and the
 * responders from this object. Failures reach the listener as a JSON statusCode rather than as
 * exceptions.
 */
package com.teltevio.stonepass.libstonepass_sdk.ssInterface;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import com.teltevio.stonepass.libstonepass_sdk.DigestUtil;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import app.auth.store.UafDatabase;

import config.Constants;

import crypto.HashUtil;

import uaf.request.AuthenticationResponder;
import uaf.request.PolicyChecker;
import uaf.request.RegistrationResponder;

import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;

public class UAFClient {
	
	private static final String TAG = UAFClient.class.getSimpleName();
	
	/**
	 * The tags include their double quotes, so only a quoted value such as "Reg" matches, not the
	 * bare word inside other text.
	 */
	private String regTag = "\"Reg\"";
	private String authTag = "\"Auth\"";
	private String deregTag = "\"Dereg\"";
	RegistrationResponder regProcessor = null;
	AuthenticationResponder authProcessor = null;
	private PolicyChecker deregProcessor = null;
	
	/**
	 * Package-private so the response handlers can report through the same listener.
	 */
	FidoEventListener listener = null;
	private RequestDispatcher dispatcher = null;
	private Context context = null;
	private Cipher cipher = null;

	@Keep
	public interface FidoEventListener {
		void onReceivedEvent(Activity activity, String message);
	}

	private void parseMessage(Activity activity, final String facetId, String message, String username, String userId, String aaid, String pubType) {
		// Single quotes become double quotes, so messages written in either quote style match the
		// quoted tags.
		message = message.replace("'", "\"");
		String keyName = "";
		String aaidWithKeyname ="";

		// A missing user id is rejected with statusCode 5 before any branch runs.
		if (userId==null || userId.length() <=0) {
			/* Exception handling */
			this.listener.onReceivedEvent(activity, "{\"statusCode\":5}");
			return;
		}
		// get index
		int category = 0;
		// The index here is zero-based and picks the AAID code that forms the key alias
		// facetId+code and the stored record id "0042#"+code; an unmatched aaid leaves both empty.
		List<String> list = Arrays.asList(Constants.AUTHENTICATORS);
		if(list.contains(aaid)){
			for (int i=0; i<Constants.AUTHENTICATORS.length; i++) {
				if (Constants.AUTHENTICATORS[i].equalsIgnoreCase(aaid)) {
					category = i;
					aaidWithKeyname = "0042#" + Constants.AAID_CODES[category];
					keyName = facetId + Constants.AAID_CODES[category];
					break;
				}
			}
		}

		// reg request
		if (message.contains(regTag)) {
			// an aaid given as user id: use a random user id and drop the stored key record
			if (aaid.equalsIgnoreCase(userId)) {
				// The request goes ahead under the Base64 of the hex SHA-1 of fresh random bytes
				// instead of the aaid.
				userId = Base64.encodeToString(
						DigestUtil.hashToHex(HashUtil.generateRandom(), "SHA-1").getBytes(), Base64.NO_WRAP);
				try {
					// A failure to delete this facet's stored record for the aaid is only logged,
					// and registration continues.
					UafDatabase.deleteByUsernameAndAaId(
							UafDatabase.getInstance(this.context).getReadableDatabase(), facetId, aaidWithKeyname);
				} catch (Exception e) {
					Log.d(TAG, "[parseMessage][REG][e] " + e.getMessage());
				}
			}

			if (userId==null || userId.length() <=0) {
				/* Exception handling */
				this.listener.onReceivedEvent(activity, "{\"statusCode\":6}");
				return;
			}
			// username is always the empty string here, because process passes "".
			String resp = this.regProcessor.handleRequest(message, username);
			try {
				if (resp == null || resp.length() <= 0) {
					/* Exception handling */
					this.listener.onReceivedEvent(activity, "{\"statusCode\":255}");
				} else {
					// keyName becomes the alias from which RegResponseHandler reads the public
					// key.
					this.dispatcher.dispatch(new RegResponseHandler(this, keyName, pubType),
							activity, cipher, userId, facetId, resp, aaid, pubType);
				}
			} catch (Exception e) {
				this.listener.onReceivedEvent(activity, "{\"statusCode\":255}");
				Log.d(TAG, "[REG] MSG");
			}
		} else if (message.contains(this.authTag)) {
			if (userId.length() <=0) {
				/* Exception handling */
				this.listener.onReceivedEvent(activity, "{\"statusCode\":6}");
				Log.d(TAG, "[AUTH] UID");
				return;
			}
			String response = this.authProcessor.handleRequest(message, username);
			try {
				if (response == null || response.length() <= 0) {
					this.listener.onReceivedEvent(activity, "{\"statusCode\":255,\"errorString\":\"msg_null\"}");
				}else if (response.equalsIgnoreCase("policy_failed")){
					this.listener.onReceivedEvent(activity, "{\"statusCode\":255,\"errorString\":\"policy_failed\"}");
				}else{
					// The facet id fills the handler's username slot, so the reply's USERNAME
					// field carries facetId.
					this.dispatcher.dispatch(new AuthResponseHandler(this, facetId, response, keyName),
							activity, cipher, userId, facetId, response, aaid, pubType);
				}
			} catch (Exception e) {
				this.listener.onReceivedEvent(activity, "{\"statusCode\":255}");
			}
			
		} else if (message.contains(this.deregTag)) {
			if (userId.length() <=0) {
				/* Exception handling */
				this.listener.onReceivedEvent(activity, "{\"statusCode\":6}");
				return;
			}
			String response = this.deregProcessor.handleRequest(message);
			try {
				if (response == null || response.length() <= 0) {
					/* Exception handling */
					this.listener.onReceivedEvent(activity, "{\"statusCode\":255}");
				} else {
					this.dispatcher.dispatch(new DeregResponseHandler(this),
							activity, cipher, userId, facetId, response, aaid, pubType);
				}
			} catch (Exception e) {
				this.listener.onReceivedEvent(activity, "{\"statusCode\":255}");
			}
		} else {
			/* Exception handling */
			this.listener.onReceivedEvent(activity, "{\"statusCode\":6}");
		}
	
	}

	/**
	 * Sets listener, context and cipher and creates a fresh dispatcher on each call. Handlers read
	 * listener and the responders from this object when their callback runs.
	 */
	public final void process(FidoEventListener listener, Context context, Cipher cipher, Activity activity, String origin, String message, String userId, String aaid, String pubType) {
		this.listener = listener;
		this.context = context;
		this.cipher = cipher;
		this.dispatcher = new RequestDispatcher();

		// get index: one-based position of the aaid, -1 if it is unknown
		int category = -1;
		List<String> list = Arrays.asList(Constants.AUTHENTICATORS);
		// list.contains is an exact, case-sensitive match; the loop then takes the first entry
		// equal to aaid ignoring case, so the third entry gives category 3.
		if(list.contains(aaid)){
			for (int i=0; i<Constants.AUTHENTICATORS.length; i++) {
				if (Constants.AUTHENTICATORS[i].equalsIgnoreCase(aaid)) {
					category = i + 1;
					break;
				}
			}
		}
		// For an unknown aaid, statusCode 255 is sent and no responders are built.
		if(category == -1){
			this.listener.onReceivedEvent(activity, "{\"statusCode\":255}");
			return;
		} else {
			this.regProcessor = new RegistrationResponder(context, cipher, origin, category);
			this.authProcessor = new AuthenticationResponder(context, cipher, origin, category);
			this.deregProcessor = new PolicyChecker(context, cipher, origin, category);
		}

		String msg = null;
		// Any message that contains this name is unwrapped through Utils.extract, which returns
		// null when parsing fails; that is reported as 255.
		if(message.contains("uafProtocolMessage")){
			msg = Utils.extract(message);
		} else {
			msg = message;
		}
		if(msg == null){
			this.listener.onReceivedEvent(activity, "{\"statusCode\":255}");
			return;
		}
		parseMessage(activity, origin, msg, "", userId, aaid, pubType);
	}

}
