package com.teltevio.stonepass.libstonepass_sdk.msg.client;

import androidx.annotation.Keep;

import x4.d_2;

@Keep
public abstract class JsonSerializable {
	
	protected transient d_2 gson;
	
	/**
	 * Each instance gets its own helper here, and transient marks it as not part of the object's
	 * own state.
	 */
	public JsonSerializable(){
		gson = new d_2();
	}
	
	public abstract String toJson();
	public abstract void loadFromJson(String data);
	public abstract void loadFromJsonChannelBinding(String data);
	public abstract void loadFromJsonregistrationRequests(String data);
}
