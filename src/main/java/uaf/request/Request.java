/*
 * Builds the concrete request for an ASM message and defines the callback through which each
 * request returns its JSON reply. createRequest reads requestType and deserializes the payload
 * into the matching input class, so each subclass constructor's type check passes. An unknown type
 * or unreadable JSON yields a NoOpRequest. Callers then call process.
 */
package uaf.request;

import android.app.Activity;

import com.google.gson.Gson;

import uaf.asm.AuthRequest;
import uaf.asm.DeregisterInput;
import uaf.asm.RegisterInput;
import uaf.message.RequestMessage;
import uaf.message.RequestType;

import javax.crypto.Cipher;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class Request {
    /**
     * Shared by subclasses to serialize their ResponseMessage.
     */
    protected Gson jsonMapper = new Gson();

    /**
     * Picks the subclass by the "requestType" field, matched case-sensitively against the
     * RequestType names. username goes to every request, origin to authenticate and deregister,
     * and pubType to register.
     */
    public static Request createRequest(Activity activity, Cipher cipher, String username, String origin, String requestMessage, String authType, String pubType, Request.ResponseCallback responseCallback) {
        try {
            JSONObject jo = new JSONObject(requestMessage);
            String type = jo.getString("requestType");
            if (type.equals(RequestType.Register.name())) {
                RequestMessage request = RequestMessage.fromJson(requestMessage, RegisterInput.class);
                return new RegisterRequest(activity, cipher, username, pubType, request, responseCallback);
            } else if (type.equals(RequestType.Authenticate.name())) {
                RequestMessage request = RequestMessage.fromJson(requestMessage, AuthRequest.class);
                return new AuthenticateRequest(activity, cipher, username, origin, request, responseCallback);
            } else if (type.equals(RequestType.Deregister.name())) {
                RequestMessage request = RequestMessage.fromJson(requestMessage, DeregisterInput.class);
                // origin is passed as the key ID of the deregistration.
                return new DeregisterRequest(activity, cipher, username, origin, authType, request, responseCallback);
            }
        } catch (JSONException e) {}
        return new NoOpRequest();
    }

    public abstract void process();

    /**
     * Receives the serialized ResponseMessage; subclasses skip it when null.
     */
    public interface ResponseCallback {
        void onResponse(String response);
    }
}
