package uaf.request;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import auth.AuthException;
import auth.AuthKeyInfo;
import config.Constants;
import uaf.asm.AuthRequest;
import uaf.asm.AuthResult;
import uaf.message.AssertionInfo;
import uaf.message.AuthResponseEntry;
import uaf.message.FinalChallengeParams;
import uaf.message.OperationEntry;
import uaf.message.Policy;
import uaf.message.RequestMessage;
import uaf.message.RequestType;
import uaf.message.ResponseMessage;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class AuthenticationResponder {
    private Context context;
    private Cipher cipher;
    private String facetId;
    private int mode;

    /**
     * Header and fcParams of the request being answered, as the JSON of a response without
     * assertions.
     */
    private String lastResult = null;
    /**
     * Key IDs the policy accepts for this authenticator; null when it names none.
     */
    private String[] keyIds = null;

    public AuthenticationResponder(Context context, Cipher cipher, String facetId, int mode) {
        this.context = context;
        this.cipher = cipher;
        this.facetId = facetId;
        this.mode = mode;
    }

    /**
     * Accepts a UAF 1.x "Auth" request with a challenge whose policy accepts this authenticator's
     * AAID, and keeps the key IDs the policy names for it.
     */
    private boolean checkPolicy(OperationEntry operationEntries) {
        if (operationEntries.header == null || !"Auth".equals(operationEntries.header.op)
                || operationEntries.header.upv == null || operationEntries.header.upv.major != 1
                || TextUtils.isEmpty(operationEntries.challenge) || operationEntries.policy == null) {
            return false;
        }
        Policy.MatchCriteria criteria = operationEntries.policy.find("0042#" + Constants.AAID_CODES[mode - 1]);
        if (criteria == null) {
            return false;
        }
        keyIds = criteria.keyIDs;
        return true;
    }

    private AuthResponseEntry buildResponse(AuthResult authResult) {
        AuthResponseEntry authResponseEntries = new Gson().fromJson(lastResult, AuthResponseEntry.class);
        AssertionInfo assertionInfo = new AssertionInfo();
        assertionInfo.assertionScheme = authResult.assertionScheme;
        assertionInfo.assertion = authResult.assertion;
        authResponseEntries.assertions = new AssertionInfo[]{assertionInfo};
        return authResponseEntries;
    }

    /**
     * Returns the first request of the array when its policy check passes. Parse errors are
     * swallowed, so unparseable input is treated like a null or empty array and returns null.
     */
    public OperationEntry parseEntries(String msg) {
        Gson jsonMapper = new Gson();
        OperationEntry[] operationEntries = null;
        try {
            operationEntries = jsonMapper.fromJson(msg, OperationEntry[].class);
        } catch (Exception e) {
        }
        if (operationEntries == null || operationEntries.length == 0) {
            return null;
        }
        OperationEntry operationEntry = operationEntries[0];
        if (!checkPolicy(operationEntry)) {
            return null;
        }
        return operationEntry;
    }

    /**
     * Returns the ASM Authenticate request for this authenticator, "policy_failed" when parseEntries
     * finds no acceptable request (empty or unparseable input included), and null on an error.
     */
    public String handleRequest(String msg, String channelBindings) {
        try {
            OperationEntry entry = parseEntries(msg);
            if (entry == null) {
                return "policy_failed";
            }
            AuthResponseEntry last = new AuthResponseEntry();
            last.header = entry.header;
            last.fcParams = FinalChallengeParams.encode(context, entry.header, entry.challenge,
                    Utils.loadFromJsonChannelBinding(channelBindings));
            lastResult = new Gson().toJson(last);

            AuthRequest authRequest = new AuthRequest();
            authRequest.appId = entry.header.appID;
            authRequest.finalChallenge = last.fcParams;
            authRequest.transaction = entry.transaction;
            if (keyIds != null) {
                authRequest.keyInfos = new AuthKeyInfo[keyIds.length];
                for (int i = 0; i < keyIds.length; i++) {
                    authRequest.keyInfos[i] = new AuthKeyInfo();
                    authRequest.keyInfos[i].aaid = "0042#" + Constants.AAID_CODES[mode - 1];
                    authRequest.keyInfos[i].keyID = keyIds[i];
                }
            }
            return new Gson().toJson(new RequestMessage<>(RequestType.Authenticate, mode, authRequest));
        } catch (Exception e) {
            e.getStackTrace();
            return null;
        }
    }

    /**
     * Only status 0 with an AuthResult payload leads to JSON. A non-zero status is rethrown as an
     * AuthException carrying that code, and a payload of the wrong type as code 1.
     */
    public String buildResponseJson(String msg) throws AuthException {
        ResponseMessage responseMessage = ResponseMessage.fromJson(msg, AuthResult.class);

        if (responseMessage.statusCode == 0 ) {
            if (( responseMessage.responseData instanceof AuthResult) == false) {
                throw new AuthException((short) 1);
            }
            // This call sits outside the try below, so its exception reaches the caller.
            String uafResponse = new GsonBuilder().disableHtmlEscaping().create().toJson(new AuthResponseEntry[]{buildResponse((AuthResult) responseMessage.responseData)});
            try {
                // The serialized entries go in as a string value of "uafResponse", not as a nested
                // JSON array.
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
