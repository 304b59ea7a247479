/*
 * Converts a server registration request into an ASM Register request, then wraps the ASM reply
 * into a UAF registration response. handleRequest must come first: it validates the first request
 * in the array and encodes the final challenge parameters. It keeps the header and fcParams in
 * lastRequest, which buildResponseJson later reloads and completes with the assertion. Before a
 * successful handleRequest, lastRequest is still null. mode selects the AAID from
 * Constants.AAID_CODES, counting from 1.
 */
package uaf.request;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import auth.AuthException;
import config.Constants;
import uaf.asm.RegisterInput;
import uaf.asm.RegisterOutput;
import uaf.message.AssertionInfo;
import uaf.message.FinalChallengeParams;
import uaf.message.RegistrationRequest;
import uaf.message.RegistrationResponse;
import uaf.message.RequestMessage;
import uaf.message.RequestType;
import uaf.message.ResponseMessage;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class RegistrationResponder {

    private final String TAG = RegistrationResponder.class.getSimpleName();

    private Context context;
    private Cipher cipher;
    private String facetId;
    private int mode;

    /**
     * Header and fcParams of the request being answered, as the JSON of a response without
     * assertions.
     */
    private String lastRequest = null;

    public RegistrationResponder(Context context, Cipher cipher, String facetId, int mode) {
        this.context = context;
        this.cipher = cipher;
        this.facetId = facetId;
        this.mode = mode;
    }

    /**
     * Accepts a UAF 1.x "Reg" request with a challenge and a user name whose policy accepts this
     * authenticator's AAID.
     */
    private boolean checkRequest(RegistrationRequest registrationRequest) {
        // Header checks come before reading upv.major, so a missing header or version returns
        // false instead of throwing.
        if (registrationRequest.header == null || !"Reg".equals(registrationRequest.header.op)
                || registrationRequest.header.upv == null || registrationRequest.header.upv.major != 1
                || TextUtils.isEmpty(registrationRequest.challenge) || TextUtils.isEmpty(registrationRequest.username)
                || registrationRequest.policy == null) {
            Log.d(TAG, "[checkRequest] null");
            return false;
        }
        // mode indexes AAID_CODES from 1, so mode 1 reads element 0; mode 0 would throw
        // ArrayIndexOutOfBoundsException, which parseRegistrationRequests catches and turns into
        // null.
        return registrationRequest.policy.find("0042#" + Constants.AAID_CODES[mode - 1]) != null;
    }

    /**
     * Returns the first request of the array when it passes checkRequest, otherwise null. Empty or
     * null arrays return directly, and loader errors land in the catch.
     */
    private RegistrationRequest parseRegistrationRequests(String msg) {
        try {
            RegistrationRequest[] registrationRequests = Utils.loadFromJsonregistrationRequests(msg);
            if (registrationRequests == null || registrationRequests.length == 0) {
                Log.d(TAG, "[RegistrationRequest] null");
                return null;
            }

            // Only the first request is answered; any others in the array are ignored.
            RegistrationRequest registrationRequest = registrationRequests[0];

            if (!checkRequest(registrationRequest)) {
                Log.d(TAG, "[RegistrationRequest] NULL");
                return null;
            }

            return registrationRequest;
        } catch(Exception e) {
            Log.d(TAG, "[RegistrationRequest][e]");
            e.getStackTrace();
            return null;
        }
    }

    /**
     * A failure is thrown on, as on the authentication path, so no half-built response is sent.
     */
    private RegistrationResponse buildRegistrationResponse(RegisterOutput registerOutput) {
        RegistrationResponse registrationResponse = null;
        try {
            // Starts from the saved header and fcParams so the response echoes exactly what the
            // final challenge was built from.
            registrationResponse = new Gson().fromJson(lastRequest, RegistrationResponse.class);
            AssertionInfo assertionInfo = new AssertionInfo();
            assertionInfo.assertionScheme = registerOutput.assertionScheme;
            assertionInfo.assertion = registerOutput.assertion;
            // Exactly one assertion, the one the authenticator produced, goes into the response.
            registrationResponse.assertions = new AssertionInfo[]{assertionInfo};
        } catch(Exception e) {
            e.getStackTrace();
            throw new IllegalStateException(e);
        }

        return registrationResponse;
    }

    /**
     * Turns the server's registration request into the ASM Register request for this
     * authenticator, or returns null when it is not acceptable.
     */
    public String handleRequest(String msg, String channelBindings) {
        try {
            // Single quotes are turned into double quotes before parsing, so a message written as
            // 'key':'value' also reads as JSON; quotes inside values are changed too. A null msg
            // throws here and returns null from the catch.
            RegistrationRequest request = parseRegistrationRequests(msg.replace("'","\""));
            if (request == null) {
                return null;
            }
            RegistrationResponse last = new RegistrationResponse();
            last.header = request.header;
            last.fcParams = FinalChallengeParams.encode(context, request.header, request.challenge,
                    Utils.loadFromJsonChannelBinding(channelBindings));
            // Saved for buildRegistrationResponse; each call replaces it, so only the latest
            // request can be answered.
            lastRequest = new Gson().toJson(last);

            RegisterInput registerInput = new RegisterInput();
            registerInput.appId = request.header.appID;
            registerInput.userName = request.username;
            // The ASM request carries the same encoded fcParams that the response will carry.
            registerInput.finalChallenge = last.fcParams;
            return new Gson().toJson(new RequestMessage<>(RequestType.Register, mode, registerInput));
        } catch (Exception e) {
            e.getStackTrace();
            return null;
        }
    }

    public String buildResponseJson(String msg) throws AuthException {
        ResponseMessage responseMessage = ResponseMessage.fromJson(msg, RegisterOutput.class);

        // Any non-zero ASM status is rethrown as an AuthException with that code, for example
        // status 1 from RegisterRequest for a null output.
        if (responseMessage.statusCode == 0 ) {
            // A success without a RegisterOutput payload is reported as code 1.
            if (( responseMessage.responseData instanceof RegisterOutput) == false) {
                throw new AuthException((short) 1);
            }
            // A failure of buildRegistrationResponse reaches the caller.
            String uafResponse = new GsonBuilder().disableHtmlEscaping().create().toJson(new RegistrationResponse[]{buildRegistrationResponse((RegisterOutput) responseMessage.responseData)});
            try {
                // Disabled HTML escaping above keeps characters such as '=' in base64 data literal
                // inside uafResponse, which is stored as a string field.
                JSONObject resultJo = new JSONObject();
                resultJo.put("statusCode", 0);
                resultJo.put("uafResponse", uafResponse);
                return resultJo.toString();
            } catch (Exception e) {
                e.getStackTrace();
                return null;
            }
        } else {
            throw new AuthException(responseMessage.statusCode);
        }
    }

}
