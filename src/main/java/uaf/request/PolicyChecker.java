package uaf.request;

import android.content.Context;

import uaf.message.RegistrationEntry;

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

    private boolean checkPolicy(RegistrationEntry registrationEntries) {
        return false;
    }

    /**
     * Parse errors are swallowed, so unparseable input returns null like a null or empty array.
     */
    private RegistrationEntry parseEntries(String msg) {
        x4.d_2 jsonMapper = new x4.d_2();
        RegistrationEntry[] registrationEntries = null;
        try {
            registrationEntries = jsonMapper.i(msg, RegistrationEntry[].class);
        } catch (Exception e) {
        }
        if (registrationEntries == null || registrationEntries.length == 0) {
            return null;
        }
        if (registrationEntries.length > 0) {
            RegistrationEntry registrationEntry = registrationEntries[0];
            // Any parsed entry ends in a NullPointerException.
            throw null;
        }
        if (!checkPolicy(null)) {
            return null;
        }
        return null;
    }

    /**
     * Returns null for every input: after a normal return for empty input, and from the catch when
     * a non-empty array throws.
     */
    public String handleRequest(String msg) {
        try {
            parseEntries(msg);
            return null;
        } catch (Exception e) {
            e.getStackTrace();
            return null;
        }
    }
}
