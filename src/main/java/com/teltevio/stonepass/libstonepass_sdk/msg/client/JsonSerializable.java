/*
 * Base for messages that convert to and from JSON through a per-instance Gson.
 */
package com.teltevio.stonepass.libstonepass_sdk.msg.client;

import androidx.annotation.Keep;

import com.google.gson.Gson;

@Keep
public abstract class JsonSerializable {
	
	/**
	 * Transient, so Gson skips this field when it serializes a subclass.
	 */
	protected transient Gson gson;
	
	public JsonSerializable(){
		gson = new Gson();
	}
	
	public abstract String toJson();
	public abstract void loadFromJson(String data);
	public abstract void loadFromJsonChannelBinding(String data);
	public abstract void loadFromJsonregistrationRequests(String data);
}
