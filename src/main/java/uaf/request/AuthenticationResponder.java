package uaf.request;

import android.content.Context;

import uaf.asm.AuthResult;
import uaf.error.AuthException;
import uaf.message.AssertionInfo;
import uaf.message.AuthResponseEntry;
import uaf.message.OperationEntry;
import uaf.message.ResponseMessage;

import javax.crypto.Cipher;

import org.json.JSONObject;

public class AuthenticationResponder {
    private Context context;
    private Cipher cipher;
    private String facetId;
    private int mode;

    private String lastResult = null;
    private String[] keyIds = null;

    public AuthenticationResponder(Context context, Cipher cipher, String facetId, int mode) {
        this.context = context;
        this.cipher = cipher;
        this.facetId = facetId;
        this.mode = mode;
    }

    private boolean checkPolicy(OperationEntry operationEntries) {
        return false;
    }

    private AuthResponseEntry buildResponse(AuthResult authResult) {
        AuthResponseEntry authResponseEntries = new AuthResponseEntry();
        AssertionInfo assertionInfo = new AssertionInfo();
        authResponseEntries.assertionInfo = assertionInfo;
        // The response is never completed; this always ends in a NullPointerException.
        throw null;
    }

    /**
     * Parse errors are swallowed, so unparseable input is treated like a null or empty array and
     * returns null.
     */
    public OperationEntry parseEntries(String msg) {
        x4.d_2 jsonMapper = new x4.d_2();
        OperationEntry[] operationEntries = null;
        try {
            operationEntries = jsonMapper.i(msg, OperationEntry[].class);
        } catch (Exception e) {
        }
        if (operationEntries == null || operationEntries.length == 0) {
            return null;
        }
        if (operationEntries.length > 0) {
            OperationEntry operationEntry = operationEntries[0];
            // Any parsed entry ends in a NullPointerException.
            throw null;
        }
        if (!checkPolicy(null)) {
            return null;
        }
        return null;
    }

    /**
     * Returns "policy_failed" only when parseEntries returns normally, which happens for empty or
     * unparseable input. A non-empty array throws and gives null.
     */
    public String handleRequest(String msg, String channelBindings) {
        try {
            parseEntries(msg);
            return "policy_failed";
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
            String uafResponse = new x4.e_2().c().b().q(new AuthResponseEntry[]{buildResponse((AuthResult) responseMessage.responseData)});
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
