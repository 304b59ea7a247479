/*
 * Wraps one ASM request for JSON exchange through Gson: a request type, an authenticator index and
 * typed arguments. The SerializedName annotation maps the request field to the JSON key args.
 * fromJson builds a parameterised type at runtime because type erasure would otherwise leave args
 * as a generic map instead of the caller's class.
 */
package uaf.message;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

/**
 * An ASM request: {"requestType":..,"authenticatorIndex":..,"args":{..}}. authenticatorIndex is the
 * AuthProvider type (1 fingerprint .. 4 PIN).
 */
public class RequestMessage<T> {
    public RequestType requestType;
    public int authenticatorIndex;
    @SerializedName("args")
    public T request;

    public RequestMessage(RequestType requestType, int authenticatorIndex, T request) {
        this.requestType = requestType;
        this.authenticatorIndex = authenticatorIndex;
        this.request = request;
    }

    /**
     * Reads the message with its args as an object of the given type.
     */
    public static <T> RequestMessage<T> fromJson(String json, Class<T> type) {
        return new Gson().fromJson(json, TypeToken.getParameterized(RequestMessage.class, type).getType());
    }
}
