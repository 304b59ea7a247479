/*
 * Fingerprint authenticator kept as one shared instance. Registration seals a salted hash of the
 * fcode's SHA-256 with the prompt's cipher, stores it with the salt and IV in a new record,
 * generates the user's keystore key and has RegistrationFlow build the assertion. Authentication
 * finds the user's record by account and AAID and hands it with the cipher to AuthResponder, which
 * succeeds only if the cipher opens the sealed uid.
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
 * Authentication with a fingerprint. The cipher comes from the fingerprint prompt, so the user is
 * verified when it decrypts the stored uid; the fcode is not compared (at registration it may be a
 * random value).
 */
public final class FingerprintAuth extends AuthProvider {
    private static final String TAG = "f";
    private static FingerprintAuth instance;
    private Listener listener;

    private FingerprintAuth() {
    }

    /**
     * Created on the first call and returned unchanged afterwards.
     */
    public static FingerprintAuth getInstance() {
        if (instance == null) {
            instance = new FingerprintAuth();
        }
        return instance;
    }

    /**
     * Encrypts the text under the "FINGERPRINT" label for storage; if encryption fails the error
     * is logged and "" is stored instead.
     */
    private static String initFailCount(String mFailCount) {
        String r = "";
        try {
            r = CryptoHelper.cryptValue(Cipher.ENCRYPT_MODE, "FINGERPRINT", mFailCount);
        } catch (Exception e) {
            Log.d(TAG, "[setInitialAuthFailCount][e] " + e.getMessage());
        }
        return r;
    }

    @Override
    public AuthResult performAuth(Context context, Cipher cipher, String mFacetID, String mAccountName, AuthRequest mAuthResult) {
        UafDatabase userDb = UafDatabase.getInstance(context);
        SQLiteDatabase db = userDb.getReadableDatabase();
        // The unique id is looked up by account name and this AAID, then the full record by that
        // id; with no match r stays null.
        AuthRecord r = UafDatabase.findByUniqueId(db, userDb.getUniqueId(db, mAccountName, getFcode()));
        if (r == null) {
            throw new IllegalStateException("you not have reg uaf");
        }
        return new AuthResponder(context, cipher).init(r, mFacetID, mAuthResult, getProtocol());
    }

    /**
     * Like PinAuth: the uid is the salted hash of the fcode's SHA-256 sealed by the cipher, and the
     * key ID is derived from the same salted hash. A user's earlier fingerprint record is replaced.
     */
    @Override
    public RegisterOutput performRegister(Context context, Cipher cipher, String mFacetID, String mAccountName, RegisterInput mAuthResult) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        if (TextUtils.isEmpty(mFacetID)) {
            throw new IllegalArgumentException();
        }
        UafDatabase userDb = UafDatabase.getInstance(context);
        SQLiteDatabase db = userDb.getReadableDatabase();
        String salt = HashUtil.generateSalt();
        // m0 is the salt, a colon and the SHA-256 hex of salt plus the fcode's SHA-256 hex, so the
        // same fcode gives a different uid at each registration.
        String m0 = HashUtil.saltedHash(DigestUtil.hashToHex(mFacetID, "SHA-256"), salt);
        AuthRecord s = new AuthRecord();
        s.type = "fingerprint";
        try {
            // The text is ASCII hex and a colon, so its bytes match the UTF-8 decoding done in
            // AuthResponder.
            s.uniqueId = Base64.encodeToString(cipher.doFinal(m0.getBytes()), Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        s.aaId = getFcode();
        s.userName = mAuthResult.userName;
        s.appId = mAuthResult.appId;
        s.salt = salt;
        // The IV the cipher used is kept with the record, since opening the uid later needs the
        // same IV.
        s.iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
        s.failCount = initFailCount("0");
        s.count = initFailCount("0");
        // The key ID is the SHA-1 hex of saltedHash(m0, salt); AuthResponder recomputes it from
        // the decrypted uid the same way.
        byte[] keyID = DigestUtil.hashToHex(HashUtil.saltedHash(m0, salt), "SHA-1").getBytes();
        // The key alias is the user name plus code "0201", Constants.AAID_CODES[0], the alias the
        // signature in RegistrationFlow uses.
        KeyPair keyPair = CryptoHelper.generateKeyPair(context, mAuthResult.userName + Constants.AAID_CODES[0], mAccountName);
        RegisterOutput r = new RegistrationFlow().register(mAuthResult, keyPair, keyID, this);
        // The earlier record is removed only after the key and assertion were built, so an
        // exception before this point leaves the stored records unchanged.
        String oldU = userDb.getUniqueId(db, mAuthResult.userName, getFcode());
        if (oldU.length() > 0)
            UafDatabase.deleteUserRecords(db, oldU);
        userDb.insertRecord(db, s);
        return r;
    }

    @Override
    public String getFcode() {
        return "0042#0201";
    }

    @Override
    public void setListener(Listener listener) {
        this.listener = listener;
        try {
            // The listener is told at once that this authenticator is ready; an exception it
            // throws is logged, not passed on.
            this.listener.onReady(this);
        } catch (Exception e) {
            Log.d(TAG, "[setListener][e] " + e.getMessage());
        }
    }

    @Override
    public String getProtocol() {
        return "UAFV1TLV";
    }
}
