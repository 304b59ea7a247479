package uaf.request;

import android.content.Context;

import com.google.gson.Gson;

import auth.AuthKeyInfo;
import config.Constants;
import uaf.asm.DeregisterInput;
import uaf.message.RegistrationEntry;
import uaf.message.RequestMessage;
import uaf.message.RequestType;

import javax.crypto.Cipher;

public class PolicyChecker {

    private Context context;
    private Cipher cipher;
    private String facetId;
    private int mode;

    public PolicyChecker(Context context, Cipher cipher, String facetId, int mode) {
        this.context = context;
        this.cipher = cipher;
        this.facetId = facetId;
        this.mode = mode;
    }

    /**
     * Returns the registration of this authenticator's AAID named in a UAF "Dereg" request, or null.
     */
    private AuthKeyInfo findAuthenticator(RegistrationEntry registrationEntries) {
        if (registrationEntries.header == null || !"Dereg".equals(registrationEntries.header.op)
                || registrationEntries.authenticators == null) {
            return null;
        }
        for (AuthKeyInfo authenticator : registrationEntries.authenticators) {
            if (("0042#" + Constants.AAID_CODES[mode - 1]).equals(authenticator.aaid)) {
                return authenticator;
            }
        }
        return null;
    }

    private boolean checkPolicy(RegistrationEntry registrationEntries) {
        return findAuthenticator(registrationEntries) != null;
    }

    /**
     * Returns the first request of the array when it names this authenticator. Parse errors are
     * swallowed, so unparseable input returns null like a null or empty array.
     */
    private RegistrationEntry parseEntries(String msg) {
        Gson jsonMapper = new Gson();
        RegistrationEntry[] registrationEntries = null;
        try {
            registrationEntries = jsonMapper.fromJson(msg, RegistrationEntry[].class);
        } catch (Exception e) {
        }
        if (registrationEntries == null || registrationEntries.length == 0) {
            return null;
        }
        RegistrationEntry registrationEntry = registrationEntries[0];
        if (!checkPolicy(registrationEntry)) {
            return null;
        }
        return registrationEntry;
    }

    /**
     * Returns the ASM Deregister request for the key the server names for this authenticator, or
     * null when the request names none or cannot be read.
     */
    public String handleRequest(String msg) {
        try {
            RegistrationEntry entry = parseEntries(msg);
            if (entry == null) {
                return null;
            }
            DeregisterInput deregisterInput = new DeregisterInput();
            deregisterInput.appId = entry.header.appID;
            deregisterInput.keyId = findAuthenticator(entry).keyID;
            return new Gson().toJson(new RequestMessage<>(RequestType.Deregister, mode, deregisterInput));
        } catch (Exception e) {
            e.getStackTrace();
            return null;
        }
    }
}
