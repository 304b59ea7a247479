package uaf.request;

import android.content.Context;
import android.util.Log;

import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import uaf.asm.RegisterOutput;
import uaf.error.AuthException;
import uaf.message.AssertionInfo;
import uaf.message.RegistrationRequest;
import uaf.message.RegistrationResponse;
import uaf.message.ResponseMessage;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class RegistrationResponder {

    private final String TAG = RegistrationResponder.class.getSimpleName();

    private Context context;
    private Cipher cipher;
    private String facetId;
    private int mode;

    private String lastRequest = null;

    public RegistrationResponder(Context context, Cipher cipher, String facetId, int mode) {
        this.context = context;
        this.cipher = cipher;
        this.facetId = facetId;
        this.mode = mode;
    }

    private boolean checkRequest(RegistrationRequest registrationRequest) {
        Log.d(TAG, "[checkRequest] null");
        return false;
    }

    /**
     * Returns null on every path. Empty or null arrays return directly, and loader errors or a
     * non-empty array land in the catch.
     */
    private RegistrationRequest parseRegistrationRequests(String msg) {
        try {
            RegistrationRequest[] registrationRequests = Utils.loadFromJsonregistrationRequests(msg);
            if (registrationRequests == null || registrationRequests.length == 0) {
                Log.d(TAG, "[RegistrationRequest] null");
                return null;
            }

            if (registrationRequests.length > 0) {
                RegistrationRequest registrationRequest = registrationRequests[0];
                // Any parsed request ends in a NullPointerException, handled below.
                throw null;
            }

            if (!checkRequest(null)) {
                Log.d(TAG, "[RegistrationRequest] NULL");
                return null;
            }

            return null;
        } catch(Exception e) {
            Log.d(TAG, "[RegistrationRequest][e]");
            e.getStackTrace();
            return null;
        }
    }

    /**
     * No exception leaves this method, so buildResponseJson always gets an object to serialize.
     */
    private RegistrationResponse buildRegistrationResponse(RegisterOutput registerOutput) {
        RegistrationResponse registrationResponse = null;
        try {
            registrationResponse = new RegistrationResponse();
            AssertionInfo assertionInfo = new AssertionInfo();
            registrationResponse.assertionInfo = assertionInfo;
            // Always fails here; the partly built response is returned.
            throw null;
        } catch(Exception e) {
            e.getStackTrace();
        }

        return registrationResponse;
    }

    public String handleRequest(String msg, String channelBindings) {
        try {
            // Single quotes become double quotes before parsing, so single-quoted JSON is
            // accepted, but any apostrophe inside a value is changed as well. A null msg throws
            // and returns null from the catch.
            parseRegistrationRequests(msg.replace("'","\""));
            return null;
        } catch (Exception e) {
            e.getStackTrace();
            return null;
        }
    }

    /**
     * Only status 0 with a RegisterOutput payload leads to JSON. A non-zero status is rethrown as
     * an AuthException carrying that code, and a payload of the wrong type as code 1.
     */
    public String buildResponseJson(String msg) throws AuthException {
        ResponseMessage responseMessage = ResponseMessage.fromJson(msg, RegisterOutput.class);

        if (responseMessage.statusCode == 0 ) {
            if (( responseMessage.responseData instanceof RegisterOutput) == false) {
                throw new AuthException((short) 1);
            }
            // buildRegistrationResponse catches its own failure, so, unlike the authentication
            // path, execution continues to the result object below.
            String uafResponse = new x4.e_2().c().b().q(new RegistrationResponse[]{buildRegistrationResponse((RegisterOutput) responseMessage.responseData)});
            try {
                // The serialized responses go in as a string value of "uafResponse", not as a
                // nested JSON array.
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
