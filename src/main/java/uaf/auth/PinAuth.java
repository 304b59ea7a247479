/*
 * Handles PIN registration and authentication for AAID "0042#0204" on top of the local UAF record
 * store. When the facet ID has no record, performRegister makes a salt, a unique ID encrypted by
 * the caller's cipher, encrypted counters and a key pair. It then runs RegistrationFlow and
 * replaces any earlier PIN record of the user. performAuth reads the unique ID for the account and
 * AAID and confirms it matches the facet ID through the cipher. It then loads the record and lets
 * AuthResponder build the result. A single lazily created instance serves every caller.
 */
package uaf.auth;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import app.auth.store.AuthRecord;
import app.auth.store.UafDatabase;

import com.teltevio.stonepass.libstonepass_sdk.DigestUtil;

import config.Constants;
import crypto.CryptoHelper;
import crypto.HashUtil;
import uaf.asm.AuthRequest;
import uaf.asm.AuthResult;
import uaf.asm.RegisterInput;
import uaf.asm.RegisterOutput;
import operation.AuthResponder;
import operation.RegistrationFlow;

import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;

import javax.crypto.Cipher;

public final class PinAuth extends AuthProvider {

    /**
     * setListener stores it and calls onReady straight away; no other method uses it.
     */
    private Listener listener;
    /**
     * Filled on the first getInstance call.
     */
    private static PinAuth instance = null;
    private static final String TAG = PatternAuth.class.getSimpleName();

    private PinAuth() {
    }

    /**
     * Encrypts a counter's initial value under the "PINCODE" label, returning "" after logging if
     * encryption throws.
     */
    private static String initFailCount(String mFailCount) {
        String r = "";
        try {
            r = CryptoHelper.cryptValue(Cipher.ENCRYPT_MODE, "PINCODE", mFailCount);
        } catch (Exception e) {
            Log.d(TAG, "[setInitialAuthFailCount][e] " + e.getMessage());
        }
        return r;
    }

    /**
     * SHA-256 hex of the facet ID, salted-hashed twice with one salt, reduced to a SHA-1 hex
     * string and Base64 encoded URL-safe without padding; errors return "".
     */
    private static String genKeyId(String mFacetID, String salt) {
        String r = "";
        try {
            String m0 = HashUtil.saltedHash(DigestUtil.hashToHex(mFacetID, "SHA-256"), salt);
            String m1 = HashUtil.saltedHash(m0, salt);
            String m2 = DigestUtil.hashToHex(m1, "SHA-1");
            r = Base64.encodeToString(m2.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
        } catch (Exception e){
            Log.d(TAG, "[genKeyId][e] " + e.getMessage());
        }
        return r;
    }

    /**
     * The salted hash of the facet ID's SHA-256 goes through the caller's cipher and is then
     * encoded as Base64 with no line breaks. A failure is thrown on, before any record changes.
     */
    private static String genUid(String mFacetID, String salt, Cipher cipher) {
        String r = "";
        try {
            String m = DigestUtil.hashToHex(mFacetID, "SHA-256");
            byte[] fin = cipher.doFinal(HashUtil.saltedHash(m, salt).getBytes());
            r = Base64.encodeToString(fin, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d(TAG, "[genUid][e] " + e.getMessage());
            // Failing here means nothing is generated, deleted or inserted for this registration.
            throw new IllegalStateException(e);
        }
        return r;
    }

    /**
     * Decodes and runs the stored unique ID through the cipher, then checks the UTF-8 text against
     * the facet ID's SHA-256 hex; any exception counts as a mismatch.
     */
    private static boolean verifyUid(String u, String mFacetID, Cipher cipher) {
        boolean r = false;
        try {
            byte[] fin = cipher.doFinal(Base64.decode(u, Base64.NO_WRAP));
            String m0 = new String(fin, "utf-8");
            String m1 = DigestUtil.hashToHex(mFacetID, "SHA-256");
            r = HashUtil.verifyHash(m1, m0);
        } catch (Exception e) {
            Log.d(TAG, "[verifyUid][e] " + e.getMessage());
        }
        return r;
    }

    public static PinAuth getInstance() {
        if (instance == null) {
            instance = new PinAuth();
        }
        return instance;
    }

    @Override
    public final AuthResult performAuth(Context context, Cipher cipher, String mFacetID, String mAccountName, AuthRequest mAuthResult) {
        UafDatabase userDb = UafDatabase.getInstance(context);
        SQLiteDatabase db = userDb.getReadableDatabase();
        String u = userDb.getUniqueId(db,mAccountName, "0042#0204");

        // A failed match throws before any record is read.
        if (!verifyUid(u, mFacetID, cipher)) {
            throw new IllegalStateException("not verified fcode");
        }
        AuthRecord r = UafDatabase.findByUniqueId(db, u);

        if (r == null) {
            throw new IllegalStateException("you not have reg uaf");
        }

        // Built with the same cipher; it receives the record, facet ID, request and protocol.
        AuthResponder authResponder = new AuthResponder(context, cipher);
        return authResponder.init(r, mFacetID, mAuthResult, "UAFV1TLV");
    }

    @Override
    public final RegisterOutput performRegister(Context context, Cipher cipher, String mFacetID, String mAccountName, RegisterInput mAuthResult) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        if (TextUtils.isEmpty(mFacetID)) {
            throw new IllegalArgumentException();
        }

        UafDatabase userDb = UafDatabase.getInstance(context);
        SQLiteDatabase db = userDb.getReadableDatabase();
        // A facet ID that already has a record yields null and no writes.
        if (!userDb.hasRecord(db, mFacetID)) {
            String salt = HashUtil.generateSalt();
            AuthRecord s = new AuthRecord();
            s.type = "pincode";
            s.uniqueId = genUid(mFacetID, salt, cipher);
            s.aaId = "0042#0204";
            s.userName = mAuthResult.userName;
            s.appId = mAuthResult.appId;
            s.salt = salt;
            s.iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            s.failCount = PinAuth.initFailCount("0");
            // Both counters begin as the encrypted text "0".
            s.count = PinAuth.initFailCount("0");
            String mKeyID = PinAuth.genKeyId(mFacetID, salt);
            // Turns the Base64 key ID back into the bytes of its SHA-1 hex text for
            // RegistrationFlow.
            byte[] keyID = Base64.decode(mKeyID.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            // Alias is the user name plus AAID_CODES[3], which sign selects for type 4 when handed
            // the same name.
            KeyPair keyPair = CryptoHelper.generateKeyPair(context, mAuthResult.userName + Constants.AAID_CODES[3], mAccountName);
            RegistrationFlow registrationFlow = new RegistrationFlow();
            RegisterOutput r = registrationFlow.register(mAuthResult, keyPair, keyID, this);
            // Looks up any previous PIN registration by the new user name; a non-empty ID causes
            // its records to be deleted before the insert.
            String oldU = userDb.getUniqueId(db, mAuthResult.userName, "0042#0204");
            if (oldU.length() > 0)
                UafDatabase.deleteUserRecords(db, oldU);
            userDb.insertRecord(db, s);
            return r;
        }
        return null;
    }


    @Override
    public final String getFcode() {
        // Same AAID used for the stored aaId and both unique-ID lookups.
        return "0042#0204";
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
        // The listener is told immediately; anything thrown by onReady is discarded.
        try {
            this.listener.onReady(this);
        } catch (Exception e) {
        }
    }

    @Override
    public final String getProtocol() {
        return "UAFV1TLV";
    }
}
