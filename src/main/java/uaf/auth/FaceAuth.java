/*
 * Registers and authenticates the face authenticator, AAID "0042#0202", against the local UAF
 * record store. Registration runs only when no record exists for the facet ID. It builds an
 * AuthRecord from a fresh salt, a cipher-encrypted unique ID, the cipher's IV and encrypted
 * counters, generates a key pair, runs RegistrationFlow, and then replaces any earlier face record
 * of that user. Authentication looks up the unique ID by account and AAID. It checks that ID
 * against the facet ID through the caller's cipher before loading the record for AuthResponder.
 * One shared instance is handed out by getInstance.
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
 * A set of APIs for biometric authentication.
 */
public class FaceAuth extends AuthProvider {

    private static final String TAG = "c";
    /**
     * Set by setListener, which also calls it right away; nothing else here reads it.
     */
    private Listener listener;
    /**
     * Created on the first getInstance call and reused afterwards.
     */
    private static FaceAuth instance;

    private FaceAuth() {
    }

    /**
     * Encrypts the starting counter text under the "FACE" label; on any exception it logs and
     * returns an empty string, so registration still proceeds and stores "".
     */
    private static String initFailCount(String mFailCount) {
        String r = "";
        try {
            r = CryptoHelper.cryptValue(Cipher.ENCRYPT_MODE, "FACE", mFailCount);
        } catch (Exception e) {
            Log.d(TAG, "[setInitialAuthFailCount][e] " + e.getMessage());
        }
        return r;
    }

    /**
     * Derives the key ID: the facet ID's SHA-256 hex is salted-hashed twice with the same salt,
     * SHA-1 hashed to hex, and Base64 encoded URL-safe without padding; failure yields "".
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
     * The salted hash of the facet ID's SHA-256 is passed through the caller's cipher and encoded
     * as Base64 without line breaks. A failure is thrown on, before any record changes.
     */
    private static String genUid(String mFacetID, String salt, Cipher cipher) {
        String r = "";
        try {
            String m = DigestUtil.hashToHex(mFacetID, "SHA-256");
            byte[] fin = cipher.doFinal(HashUtil.saltedHash(m, salt).getBytes());
            r = Base64.encodeToString(fin, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d(TAG, "[genUid][e] " + e.getMessage());
            // Rethrowing stops performRegister before insertRecord, so no record is stored with an
            // empty unique ID.
            throw new IllegalStateException(e);
        }
        return r;
    }

    /**
     * Runs the stored unique ID through the cipher and compares the UTF-8 result with the facet
     * ID's SHA-256 hex; any exception yields false rather than propagating.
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
     * Gets a FaceAuth instance.
     *
     * @return FaceAuth instance
     */
    public static FaceAuth getInstance() {
        if (instance == null) {
            instance = new FaceAuth();
        }
        return instance;
    }

    @Override
    public final AuthResult performAuth(Context context, Cipher cipher, String mFacetID, String mAccountName, AuthRequest mAuthResult) {
        UafDatabase userDb = UafDatabase.getInstance(context);
        SQLiteDatabase db = userDb.getReadableDatabase();
        String u = userDb.getUniqueId(db,mAccountName, "0042#0202");

        // Checked before the record is loaded, so a unique ID that doesn't match this facet ID
        // never reaches AuthResponder.
        if (!verifyUid(u, mFacetID, cipher)) {
            throw new IllegalStateException("not verified fcode");
        }
        AuthRecord r = UafDatabase.findByUniqueId(db, u);

        if (r == null) {
            throw new IllegalStateException("you not have reg uaf");
        }

        // The responder gets the same cipher, the loaded record and the protocol that getProtocol
        // reports.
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
        // An existing record for this facet ID skips everything and returns null, leaving the
        // store unchanged.
        if (!userDb.hasRecord(db, mFacetID)) {
            String salt = HashUtil.generateSalt();
            AuthRecord s = new AuthRecord();
            s.type = "face";
            s.uniqueId = genUid(mFacetID, salt, cipher);
            s.aaId = "0042#0202";
            s.userName = mAuthResult.userName;
            s.appId = mAuthResult.appId;
            s.salt = salt;
            s.iv = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
            s.failCount = FaceAuth.initFailCount("0");
            s.count = FaceAuth.initFailCount("0");
            String mKeyID = FaceAuth.genKeyId(mFacetID, salt);
            // Reverses genKeyId's encoding, giving the bytes of the SHA-1 hex text; an empty key
            // ID decodes to an empty array.
            byte[] keyID = Base64.decode(mKeyID.getBytes(), Base64.NO_PADDING | Base64.NO_WRAP | Base64.URL_SAFE);
            // sign builds its alias from its accountName plus AAID_CODES[authType-1], so signing
            // with type 2 finds this key when given the same user name.
            KeyPair keyPair = CryptoHelper.generateKeyPair(context, mAuthResult.userName + Constants.AAID_CODES[1], mAccountName);
            RegistrationFlow registrationFlow = new RegistrationFlow();
            // The store is written only after this returns, so an exception here leaves old
            // records in place.
            RegisterOutput r = registrationFlow.register(mAuthResult, keyPair, keyID, this);
            // An empty result means no earlier face registration under this user name; otherwise
            // those records are deleted before the new one is inserted.
            String oldU = userDb.getUniqueId(db, mAuthResult.userName, "0042#0202");
            if (oldU.length() > 0)
                UafDatabase.deleteUserRecords(db, oldU);
            userDb.insertRecord(db, s);
            return r;
        }
        return null;
    }


    @Override
    public final String getFcode() {
        // Same AAID written into the record and used for both lookups.
        return "0042#0202";
    }

    @Override
    public final void setListener(Listener listener) {
        this.listener = listener;
        // Any exception from onReady, including one from a null listener, is ignored.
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
