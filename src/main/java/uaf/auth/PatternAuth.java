/*
 * Registers and authenticates the pattern authenticator, AAID "0042#0203", using the local UAF
 * record store. performRegister acts only when the facet ID has no record. It stores a salted
 * unique ID encrypted with the caller's cipher, that cipher's IV and encrypted counters, and
 * creates a key pair before RegistrationFlow builds the output. Then it swaps out any prior
 * pattern record for the user. performAuth finds the unique ID by account and AAID, verifies it
 * against the facet ID's hash through the cipher, and passes the loaded record to AuthResponder.
 * Callers share the single instance from getInstance.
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

/**
 * Authentication with a drawn pattern.
 */
public class PatternAuth extends AuthProvider {

    private static final String TAG = "d";
    /**
     * Assigned and immediately notified in setListener; not read anywhere else.
     */
    private Listener listener;
    /**
     * Lazily built by getInstance and then returned on every call.
     */
    private static PatternAuth instance;

    private PatternAuth() {
    }

    /**
     * Encrypts a counter's initial text under the "PATTERN" label; an exception is logged and an
     * empty string is returned instead of failing.
     */
    private static String initFailCount(String mFailCount) {
        String r = "";
        try {
            r = CryptoHelper.cryptValue(Cipher.ENCRYPT_MODE, "PATTERN", mFailCount);
        } catch (Exception e) {
            Log.d(TAG, "[setInitialAuthFailCount][e] " + e.getMessage());
        }
        return r;
    }

    /**
     * Key ID steps: SHA-256 hex of the facet ID, two salted hashes with one salt, SHA-1 hex, then
     * URL-safe Base64 with no padding or wrapping; errors give "".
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
     * Encrypts the salted hash of the facet ID's SHA-256 with the caller's cipher and encodes it
     * as Base64 without line breaks. Any exception is thrown on, before any record changes.
     */
    private static String genUid(String mFacetID, String salt, Cipher cipher) {
        String r = "";
        try {
            String m = DigestUtil.hashToHex(mFacetID, "SHA-256");
            byte[] fin = cipher.doFinal(HashUtil.saltedHash(m, salt).getBytes());
            r = Base64.encodeToString(fin, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d(TAG, "[genUid][e] " + e.getMessage());
            // Throwing here aborts registration ahead of any delete or insert in the store.
            throw new IllegalStateException(e);
        }
        return r;
    }

    /**
     * Passes the Base64-decoded unique ID through the cipher and checks the resulting text against
     * the facet ID's SHA-256 hex with HashUtil.verifyHash; exceptions become false.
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

    /**
     * Gets a PatternAuth instance.
     *
     * @return PatternAuth instance
     */
    public static PatternAuth getInstance() {
        if (instance == null) {
            instance = new PatternAuth();
        }
        return instance;
    }

    @Override
    public final AuthResult performAuth(Context context, Cipher cipher, String mFacetID, String mAccountName, AuthRequest mAuthResult) {
        UafDatabase userDb = UafDatabase.getInstance(context);
        SQLiteDatabase db = userDb.getReadableDatabase();
        String u = userDb.getUniqueId(db,mAccountName, "0042#0203");

        // Verification comes first, so a mismatched facet ID fails here and the record is never
        // looked up.
        if (!verifyUid(u, mFacetID, cipher)) {
            throw new IllegalStateException("not verified fcode");
        }
        AuthRecord r = UafDatabase.findByUniqueId(db, u);

        if (r == null) {
            throw new IllegalStateException("you not have reg uaf");
        }

        // AuthResponder signs its result with the loaded record, the same cipher and protocol
        // "UAFV1TLV".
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
        // Returns null without touching the store when this facet ID is already registered.
        if (!userDb.hasRecord(db, mFacetID)) {
            String salt = HashUtil.generateSalt();
            AuthRecord s = new AuthRecord();
            s.type = "pattern";
            s.uniqueId = genUid(mFacetID, salt, cipher);
            s.aaId = "0042#0203";
            s.userName = mAuthResult.userName;
            s.appId = mAuthResult.appId;
            s.salt = salt;
            // Keeps the cipher's IV as Base64 alongside the encrypted unique ID.
            s.iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            s.failCount = PatternAuth.initFailCount("0");
            s.count = PatternAuth.initFailCount("0");
            String mKeyID = PatternAuth.genKeyId(mFacetID, salt);
            // Undoes genKeyId's Base64 step so RegistrationFlow receives the raw hex-digest bytes
            // as the key ID.
            byte[] keyID = Base64.decode(mKeyID.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            // The alias is the user name plus AAID_CODES[2], the suffix that sign picks for type
            // 3.
            KeyPair keyPair = CryptoHelper.generateKeyPair(context, mAuthResult.userName + Constants.AAID_CODES[2], mAccountName);
            RegistrationFlow registrationFlow = new RegistrationFlow();
            RegisterOutput r = registrationFlow.register(mAuthResult, keyPair, keyID, this);
            // Runs after registration succeeded; a non-empty ID marks a previous pattern
            // registration of this user name, which is removed before inserting.
            String oldU = userDb.getUniqueId(db, mAuthResult.userName, "0042#0203");
            if (oldU.length() > 0)
                UafDatabase.deleteUserRecords(db, oldU);
            userDb.insertRecord(db, s);
            return r;
        }
        return null;
    }


    @Override
    public final String getFcode() {
        // Matches the aaId stored in performRegister and the AAID used in both lookups.
        return "0042#0203";
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
        // Notifies the new listener at once; exceptions from the callback are swallowed.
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
