/*
 * Carries a UAF protocol message string, registration requests and a channel binding, each filled
 * by its own JSON loader; toJson writes the public fields back out.
 */
package com.teltevio.stonepass.libstonepass_sdk.msg.client;

import androidx.annotation.Keep;

import uaf.ChannelBinding;
import uaf.message.RegistrationRequest;

@Keep
public class UAFMessage extends JsonSerializable {
	public String uafProtocolMessage;
	public RegistrationRequest[] registrationRequests;
	public ChannelBinding channelBinding;

	public void loadFromJson(String data) {
		// Parses into a throwaway instance and copies only uafProtocolMessage;
		// registrationRequests and channelBinding keep whatever values they had.
		final UAFMessage msg = gson.fromJson(data, UAFMessage.class);
		uafProtocolMessage = msg.uafProtocolMessage;
	}

	public void loadFromJsonChannelBinding(String data) {
		channelBinding = gson.fromJson(data, ChannelBinding.class);
	}

	public void loadFromJsonregistrationRequests(String data) {
		registrationRequests = gson.fromJson(data, RegistrationRequest[].class);
	}

	public UAFMessage() {
	}

	public UAFMessage(String uafProtocolMessage) {
		this.uafProtocolMessage = uafProtocolMessage;
	}

	public String toJson() {
		return gson.toJson(this);
	}
}
