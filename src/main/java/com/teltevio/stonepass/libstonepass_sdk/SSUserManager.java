/*
 * Entry point of the SDK. SSInit creates the native bridge and reads options from the JSON
 * configuration into static fields. After that, thin wrappers forward device ID, MOTP, user-info
 * and request calls to the native layer, turning exceptions into null or an error string.
 * setFidoListener runs one UAF operation: it validates arguments, checks the facet, prepares a
 * keystore cipher, and then either starts a fingerprint scan through FingerprintHandler or
 * verifies a code and hands the request to UAFClient. Context, provider and options are static and
 * shared by all instances. SSCheckDevice must run before a fingerprint request, because only it
 * sets the fingerprint manager.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import auth.AuthException;
import app.auth.store.AuthRecord;
import app.auth.store.MotpDatabase;
import app.auth.store.UafDatabase;
import app.auth.store.UserRecord;
import config.Constants;
import crypto.CryptoHelper;

import com.teltevio.stonepass.libstonepass_sdk.ssInterface.UAFClient;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public class SSUserManager {
    public static final String TAG = "SSUserManager";

    /**
     * Static, so every instance shares it. SSInit sets it on success and nulls it on failure, and
     * every other method reads it.
     */
    static Context mContext;
    private static Provider mProvider;

    /**
     * Replaced on every SSInit call, even when that call fails.
     */
    public static NDKInterface ndkInterface;

    /**
     * Read from SUPPORT_MULTIUSER in SSInit and false when the key is absent or not a boolean. It
     * is passed on to key creation.
     */
    private static boolean mSupportMultiUser;
    /**
     * Overwritten by SUPPORT_ALGORITHM and reset to EC when that key is absent. It is handed to
     * every UAFClient.process call.
     */
    static String mAlgorithm = "EC";
    private static boolean mSupportHttpConnect;

    /**
     * Created anew for each fingerprint request in setFidoListener. SSCancelFingerprint cancels
     * the current one.
     */
    private FingerprintHandler mFingerprintHandler;
    /**
     * Set only by SSCheckDevice and used by the fingerprint branch of setFidoListener.
     */
    private FingerprintManager mFingerprintManager;

    /**
     * Set by the non-fingerprint branch of setFidoListener and passed to UAFClient.process. The
     * fingerprint Dereg branch passes the current field value, which that branch does not set.
     */
    Cipher mCipher;

    UAFClient mUAFClient;

    /**
     * Set at the start of every setFidoListener call, even when validation then fails.
     * SSCancelFingerprint requires it to be non-null.
     */
    private SSFidoListener listener;

    @Keep
    public interface SSFidoListener {
        void authenticationSucceeded(String msg);
        void authenticationFailed(int errCode, String msg);
    }

    /**
     * Native init runs first, and only a 0 result stores the context and provider and reads the
     * options. Each option falls back on its own when its key is missing or has the wrong type. If
     * conf is not valid JSON, the options keep their previous values, the error is only logged,
     * and 0 is still returned.
     */
    public int SSInit(Context context, Provider provider, String conf) {
        ndkInterface = new NDKInterface();
        int result = SSUserManager.ndkInterface.SSInit(context, conf);
        if(result == 0) {
            mContext = context;
            mProvider = provider;
            mUAFClient = new UAFClient();
            try {
                JSONObject json = new JSONObject(conf);

                try {
                    mSupportMultiUser = json.getBoolean("SUPPORT_MULTIUSER");
                } catch (JSONException e) {
                    mSupportMultiUser = false;
                }

                try {
                    mAlgorithm = json.getString("SUPPORT_ALGORITHM");
                } catch (JSONException e) {
                    mAlgorithm = "EC";
                }

                try {
                    mSupportHttpConnect = json.getBoolean("SUPPORT_HTTPCONNECT");
                } catch (JSONException e) {
                    mSupportHttpConnect = false;
                }

            } catch (JSONException e) {
                Log.d(TAG, "[INIT] " + e.getMessage());
            }
        }
        else {
            // On failure the static context and provider are cleared, so later calls run with a
            // null context until a successful SSInit.
            mContext = null;
            mProvider = null;
        }

        return result;
    }

    /**
     * Returns null rather than an empty string when the native call throws.
     */
    public String SSGetDUID() {
        String duid = "";
        try {
            duid = ndkInterface.SSGetDUID(mContext);
        }
        catch (Exception e) {
            Log.d(TAG, "[getDUID][e] " + e.getLocalizedMessage());
            duid = null;
        }

        return duid;
    }

    public boolean SSCheckFingerprint() {
        return FingerprintAuthHelper.canAttemptFingerprint(mContext);
    }

    /**
     * Looks up the system fingerprint service, keeps it for setFidoListener, and returns the
     * helper's status. Any exception, such as a null mContext before SSInit, gives -4.
     */
    public int SSCheckDevice() {
        int result = 0;
        try {
            mFingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
            result = FingerprintAuthHelper.checkFingerprintDevice(mFingerprintManager);
        } catch (Exception e) {
            Log.d(TAG, "[SSCheckDevice][e] " + e.getLocalizedMessage());
            result = -4;
        }

        return result;
    }


    public boolean SSCancelFingerprint() {
        boolean result = false;
        // True once a fingerprint request has created a handler and set a listener. It does not
        // tell whether a scan is still running.
        if(listener != null && mFingerprintHandler != null) {
            FingerprintAuthHelper.cancel(mFingerprintHandler);
            result = true;
        }
        else {
            result = false;
        }

        return result;
    }

    public String StonePASS(String request) {
        String result = "";
        try {
            result = ndkInterface.StonePASS(mContext, request);
        } catch (Exception e) {
            Log.d(TAG, "[StonePASS][e] " + e.getLocalizedMessage());
            // Unlike the other wrappers, this one reports failure as the four-character text null,
            // not as a null reference.
            result = "null";
        }

        return result;
    }

    /**
     * Like the MOTP, auth-code and user-info wrappers below, it returns the native result or null
     * when the native call throws.
     */
    public String SSInitializeMotp(String mdn, String secretKey) {
        String result = "";
        try {
            result = ndkInterface.SSInitializeMotp(mContext, mdn, secretKey);
        } catch (Exception e) {
            Log.d(TAG, "[REG_MOTP][e] " + e.getMessage());
            result = null;
        }

        return result;
    }

    public String SSRegisterMotpPin(String pin) {
        String result = "";
        try {
            result = ndkInterface.SSRegisterMotpPin(mContext, pin);
        } catch (Exception e) {
            Log.d(TAG, "[REG_MOTP_P][e] " + e.getMessage());
            result = null;
        }

        return result;
    }

    public String SSGenerateMotp(String userName, String pin, String currentTime) {
        String result = "";
        try {
            result = ndkInterface.SSGenerateMotp(mContext, userName, pin, currentTime);
        } catch (Exception e) {
            Log.d(TAG, "[GEN_MOTP][e] " + e.getMessage());
            result = null;
        }

        return result;
    }


    public String SSGenerateAuthCodeData(String pin, String motp, String maxUsageCount) {
        String result = "";
        try {
            result = ndkInterface.SSGenerateAuthCodeData(mContext, pin, motp, maxUsageCount);
        }
        catch (Exception e) {
            Log.d(TAG, "[GET_AUTHCODE_DATA][e] " + e.getMessage());
            result = null;
        }

        return result;
    }

    public String SSSaveUserInfo(String userName, String userInfo, String pwd) {
        String result = "";
        try {
            result = ndkInterface.SSSaveUserInfo(mContext, userName, userInfo, pwd);
        }
        catch (Exception e) {
            Log.d(TAG, "[SSSaveUserInfo][e] " + e.getLocalizedMessage());
            result = null;
        }

        return result;
    }

    /**
     * Every outcome, including argument errors, reaches the caller through fidoListener; nothing
     * is returned or thrown. Registration runs in encrypt mode and any other operation in decrypt
     * mode with the stored iv. The fingerprint authenticator ends in a scan or, for Dereg, a
     * direct UAF call. Other authenticators end in a code check, a UAF call, or both.
     */
    public void setFidoListener(SSFidoListener fidoListener,
                                Activity activity,
                                String userName,
                                String request,
                                String keypad,
                                String authenticator,
                                boolean causeReadMode) {

        // Stored before any check so that even the earliest failure below can be reported through
        // it.
        listener = fidoListener;

        try {
            String uafRequest = "";
            String pin = "";
            String prop = "";

            if(activity == null) {
                listener.authenticationFailed(255, "{\"DESCRIPTION\":\"first param is null\"}");
                return;
            }

            if(userName == null) {
                listener.authenticationFailed(255, "{\"DESCRIPTION\":\"third param is null\"}");
                return;
            }

            // A request containing the text uafRequest is treated as a server response. For
            // example, {"statusCode":1200,"uafRequest":"[...]"} is unwrapped to the inner string,
            // while any other statusCode fails with 6. A request without that text is used as-is.
            if(request != null) {
                uafRequest = request;

                if(request.contains("uafRequest")) {
                    JSONObject json = new JSONObject(request);
                    int errCode = json.getInt("statusCode");
                    if(errCode == 1200) {
                        uafRequest = json.getString("uafRequest");
                    }
                    else {
                        listener.authenticationFailed(6, "{\"DESCRIPTION\":\"forth param is null\"}");
                        return;
                    }
                }
            }
            else {
                listener.authenticationFailed(6, "{\"DESCRIPTION\":\"forth param is null\"}");
                return;
            }

            // With no keypad value, the PIN becomes the text FINGERPRINT.
            if(keypad != null) {
                pin = keypad;
            }
            else {
                pin = "FINGERPRINT";
            }

            // A keypad value that is valid JSON is exchanged for the string the native layer
            // returns, and any other value is used as the PIN directly. An empty result, including
            // an empty keypad string, fails with 255.
            if(keypad != null) {
                if(Utils.isJSONValid(keypad) == true) {
                    pin = ndkInterface.SSGetKeypadValue(mContext, keypad);
                }
                if(pin == null || pin.length() <= 0) {
                    listener.authenticationFailed(255, "{\"DESCRIPTION\":\"fifth param is null\"}");
                    return ;
                }
            }

            // The authenticator defaults to FINGERPRINT. The membership check below compares
            // case-sensitively, so a differently cased name fails with 5.
            if(authenticator != null) {
                prop = authenticator;
            }
            else {
                prop = "FINGERPRINT";
            }

            if(!Arrays.asList(Constants.AUTHENTICATORS).contains(prop)) {
                listener.authenticationFailed(5, "{\"DESCRIPTION\":\"not support\"}");
                return;
            }

            boolean verify = false;
            String stoneKey = "";
            byte[] keyData = null;

            String aaId = "";
            // The exact match required above guarantees a hit here. aaId comes from the first
            // entry that matches ignoring case; for example, a match at index 2 gives 0042#
            // followed by AAID_CODES[2].
            for(int i = 0; i < Constants.AUTHENTICATORS.length; i++) {
                if(Constants.AUTHENTICATORS[i].equalsIgnoreCase(prop)) {
                    aaId = "0042#" + Constants.AAID_CODES[i];
                    break;
                }
            }

            try {
                // The facet check is skipped when the request is just the authenticator name or
                // when the app runs under one hard-coded package name. Otherwise appID is read
                // from the header of the first array element and compared with this app's facet ID
                // by the native layer. Any parse or lookup error counts as a failed check.
                if(uafRequest.equalsIgnoreCase(prop) ||
                        mContext.getPackageName().equalsIgnoreCase("kr.co.stonepass.easyauth")) {
                    verify = true;
                }
                else {
                    String appId = "";
                    JSONArray jsonArray = new JSONArray(uafRequest);
                    JSONObject o = jsonArray.getJSONObject(0);
                    JSONObject header = o.getJSONObject("header");
                    appId = header.getString("appID");
                    String facetId = Utils.getFacetId(mContext);
                    if(mSupportHttpConnect) {
                        verify = ndkInterface.SSTrustFacetID(mContext, facetId, appId);
                    }
                    else {
                        verify = !appId.contains("https://") ? false : ndkInterface.SSTrustFacetID(mContext, facetId, appId);
                    }
                }

            } catch (Exception e) {
                verify = false;
            }

            if(verify == false) {
                listener.authenticationFailed(7, "{\"DESCRIPTION\":\"facet error\"}");
                return;
            }

            int mode;

            // The quotes are part of the match, so "Dereg" does not contain "Reg" and
            // deregistration takes the decrypt branch.
            if(uafRequest.contains("\"Reg\"")) {
                mode = Cipher.ENCRYPT_MODE;
            }
            else {
                // For other operations, the record for this user and aaId supplies the Base64 iv
                // used to initialise the cipher, and its unique ID is used later for code checks.
                // With no matching record, encString stays empty and keyData decodes to an empty
                // array.
                UafDatabase uafDatabase = UafDatabase.getInstance(SSUserManager.mContext);
                SQLiteDatabase db = uafDatabase.getReadableDatabase();

                String encString = "";
                AuthRecord record = UafDatabase.findByUsernameAndAaId(db, userName, aaId);
                if (record != null && aaId.equalsIgnoreCase(record.aaId)) {
                    encString = record.iv;
                }

                mode = Cipher.DECRYPT_MODE;
                keyData = Base64.decode(encString, Base64.NO_WRAP);
                stoneKey = uafDatabase.getUniqueId(db, userName, aaId);
            }

            FingerprintManager.CryptoObject cryptoObject;
            if(prop.equalsIgnoreCase("FINGERPRINT")) {
                try {
                    // causeReadMode becomes initFingerPrint's getOrCreateKey argument, which
                    // matters only when a registration has no key yet.
                    cryptoObject = initFingerPrint(mode, keyData, prop, causeReadMode);
                } catch (AuthException e) {
                    // For registration, any AuthException is swallowed and cryptoObject becomes
                    // null, so it ends as init null (2). For other operations, code 200 deletes
                    // the key and is reported as finger changed, while other codes are reported as
                    // not register.
                    if(!uafRequest.contains("\"Reg\"")) {
                        if (e.errorCode == 200) {
                            FingerprintAuthHelper.deleteKey(prop);
                            listener.authenticationFailed(e.errorCode, "{\"DESCRIPTION\":\"finger changed\"}");
                            return;
                        } else {
                            listener.authenticationFailed(e.errorCode, "{\"DESCRIPTION\":\"not register\"}");
                            return;
                        }
                    }

                    cryptoObject = null;
                } catch (Exception e) {
                    listener.authenticationFailed(255, "{\"DESCRIPTION\":\"init null (1)\"}");
                    return ;
                }

                if (cryptoObject == null) {
                    listener.authenticationFailed(255, "{\"DESCRIPTION\":\"init null (2)\"}");
                    return;
                }

                // FidoAuthCallback gets everything needed to continue the UAF request once the
                // scan succeeds. The handler is recreated so that SSCancelFingerprint targets this
                // request.
                FidoAuthCallback onAccessCallback = new FidoAuthCallback(this, listener, request, activity, userName, uafRequest, pin, prop);
                mFingerprintHandler = new FingerprintHandler();
                mFingerprintHandler.setup(onAccessCallback, mContext);

                // Dereg skips the scan and goes straight to UAFClient with the mCipher field,
                // through a forwarding wrapper around the caller's listener.
                if (!uafRequest.contains("\"Dereg\"")) {
                    mFingerprintHandler.startAuthentication(mFingerprintManager, cryptoObject);
                }
                else {
                    mUAFClient.process(new ForwardingFidoListener(this, listener),
                            mContext, mCipher, activity, userName, uafRequest, pin, prop, mAlgorithm);
                }
            }
            else {
                    try {
                        // Unlike the fingerprint branch, code 200 is reported here as 201 with key
                        // changed, and a null cipher also deletes the key.
                        mCipher = initCrypto(mode, keyData, prop);
                    } catch (AuthException e) {
                        if (!uafRequest.contains("\"Reg\"")) {
                            if (e.errorCode == 200) {
                                FingerprintAuthHelper.deleteKey(prop);
                                listener.authenticationFailed(201, "{\"DESCRIPTION\":\"key changed\"}");
                                return;
                            } else {
                                listener.authenticationFailed(e.errorCode, "{\"DESCRIPTION\":\"not register\"}");
                                return;
                            }
                        }

                        mCipher = null;
                    } catch (Exception e) {
                        Log.d(TAG, "[setFidoListener][Cipher] " + e.getMessage());
                        listener.authenticationFailed(255, "{\"DESCRIPTION\":\"init null (1)\"}");
                        return;
                    }

                    if (mCipher == null) {
                        FingerprintAuthHelper.deleteKey(prop);
                        listener.authenticationFailed(255, "{\"DESCRIPTION\":\"init null (2)\"}");
                        return;
                    }


                    // A request equal to the authenticator name only verifies the code
                    if (request.equalsIgnoreCase(prop)) {
                        // A result of 0 counts as verified and reports statusCode 99 without any
                        // UAF processing. Any other value is reported as the fail count with code
                        // 100.
                        int fCount = 0;

                        fCount = SdkCrypto.verifyFcode(mContext, stoneKey, pin, mCipher, userName, aaId, prop);

                        if (fCount == 0) {
                            listener.authenticationSucceeded("{\"statusCode\":99}");
                        }
                        else {
                            listener.authenticationFailed(100, String.format("{\"FAILCOUNT\":%d,\"DESCRIPTION\":\"fcode not verify\"}", fCount));
                        }

                        return ;
                    }

                    // Every non-registration operation must pass the same code check before its
                    // UAF request runs; registration skips it.
                    if (mode != Cipher.ENCRYPT_MODE) {
                        int fCount = 0;
                        fCount = SdkCrypto.verifyFcode(mContext, stoneKey, pin, mCipher, userName, aaId, prop);
                        if (fCount != 0) {
                            listener.authenticationFailed(100, String.format("{\"FAILCOUNT\":%d,\"DESCRIPTION\":\"fcode not verify\"}", fCount));
                            return ;
                        }
                    }

                    // Results pass through ErrorMappingFidoListener instead of going straight to
                    // the caller.
                    mUAFClient.process(new ErrorMappingFidoListener(this, listener),
                            mContext, mCipher, activity, userName, uafRequest, pin, prop, mAlgorithm);
            }

        }
        catch (Exception e) {
            // Any unexpected exception ends here with 255, for example a request holding
            // uafRequest whose statusCode is missing or not a number.
            listener.authenticationFailed(255, "{\"DESCRIPTION\":\"null\"}");
        }
    }

    /**
     * Encrypt mode always calls getOrCreateKey with false as its second argument. Decrypt mode
     * needs an existing key and otherwise throws AuthException 201. A null key store yields null,
     * which setFidoListener reports as init null (2). Both catch blocks rethrow the exception
     * unchanged.
     */
    private Cipher initCrypto(int mode, byte[] keyData, String prop) throws AuthException, IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        KeyStore mKeyStore;

        try {
            if(mode == Cipher.ENCRYPT_MODE) {
                mKeyStore = FingerprintAuthHelper.getOrCreateKey(mContext, false, prop, mSupportMultiUser);
            }
            else {
                if(FingerprintAuthHelper.hasKey(prop)) {
                    mKeyStore = FingerprintAuthHelper.loadKey(prop);
                }
                else {
                    throw new AuthException((short) 201);
                }
            }

            if(mKeyStore == null) {
                return null;
            }

            Cipher mCipher = FingerprintAuthHelper.getCipher(mKeyStore, mode, keyData, prop);
            return mCipher;
        }
        catch (AuthException e) {
            throw e;

        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Follows the same flow as initCrypto, except that encrypt mode reuses an existing key and
     * passes getOrCreateKey only when creating one. The cipher is wrapped in a CryptoObject for
     * the scan, and a null key store or null cipher returns null.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private FingerprintManager.CryptoObject initFingerPrint(int mode, byte[] keyData, String prop, boolean getOrCreateKey) throws AuthException, IOException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException, NoSuchPaddingException {
        KeyStore mKeyStore;
        try {
            if(mode == Cipher.ENCRYPT_MODE) {
                if(!FingerprintAuthHelper.hasKey(prop)) {
                    mKeyStore = FingerprintAuthHelper.getOrCreateKey(mContext, getOrCreateKey, prop, mSupportMultiUser);
                }
                else {
                    mKeyStore = FingerprintAuthHelper.loadKey(prop);
                }
            }
            else {
                if(FingerprintAuthHelper.hasKey(prop)) {
                    mKeyStore = FingerprintAuthHelper.loadKey(prop);
                }
                else {
                    throw new AuthException((short) 201);
                }
            }

            if(mKeyStore == null) {
                return null;
            }

            Cipher mCipher = FingerprintAuthHelper.getCipher(mKeyStore, mode, keyData, prop);
            if(mCipher == null) {
                return null;
            }

            FingerprintManager.CryptoObject cryptoObject = new FingerprintManager.CryptoObject(mCipher);

            return cryptoObject;
        }
        catch (AuthException e) {
            throw e;

        }
        catch (Exception e) {
            throw e;
        }
    }

    /**
     * Generates the key before every encryption and returns an empty string on any failure.
     */
    private String encryptWithKeystore(String data) {
        try {
            DigestUtil.generateKey(mContext);
            String enc = DigestUtil.encrypt(mContext, data);

            return enc;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Returns an empty string on any failure, which callers cannot tell apart from an empty
     * plaintext.
     */
    private String decryptWithKeystore(String alias, String data) {
        try {
            String msg = DigestUtil.decrypt(mContext, data, alias);
            return msg;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Replaces rather than merges: any existing record for the ID is deleted before the new one is
     * added. Returns false when any step throws.
     */
    private boolean addUserInfoForMotp(final String uniqueID, final String salt, final String userData, final String failCount) {
        try {
            final MotpDatabase motpDatabase = MotpDatabase.getInstance(SSUserManager.mContext);
            final SQLiteDatabase db = motpDatabase.getReadableDatabase();

            if(motpDatabase.hasUserRecord(db, uniqueID) == true) {
                MotpDatabase.deleteUserRecords(db, uniqueID);
            }

            final UserRecord r = new UserRecord();
            r.uniqueId = uniqueID;
            r.salt = salt;
            r.userData = userData;
            r.failCount = failCount;

            final boolean ret = motpDatabase.addUserRecord(db, r);

            return ret;
        }
        catch (final Exception e) {
            Log.d(TAG, "[addUserInfoForMotp][e] " + e.getMessage());
        }

        return false;
    }

    /**
     * Returns an empty string when no record exists or when type is neither 1 nor 2.
     */
    private String getDBDataForMotp(final String uniqueID, final int type) {
        String data = "";
        final MotpDatabase motpDatabase = MotpDatabase.getInstance(SSUserManager.mContext);
        final SQLiteDatabase db = motpDatabase.getReadableDatabase();

        // type 1 reads the salt, type 2 the user data
        if(type == 1) {
            final UserRecord u = MotpDatabase.getUserRecord(db, uniqueID);
            if(u != null) {
                data = u.salt;
            }
        }
        else if(type == 2) {
            final UserRecord u = MotpDatabase.getUserRecord(db, uniqueID);
            if(u != null) {
                data = u.userData;
            }
        }

        return data;
    }


    /**
     * Returns whatever updateFailCount reports for this ID and verify flag.
     */
    private int updateFailCountForMotp(final String uniqueID, final boolean verify) {
        final MotpDatabase motpDatabase = MotpDatabase.getInstance(SSUserManager.mContext);

        final SQLiteDatabase db = motpDatabase.getReadableDatabase();
        final int ret = motpDatabase.updateFailCount(db, uniqueID, verify);
        return ret;
    }

    /**
     * index is passed unchanged to SdkCrypto in both directions.
     */
    private String endecryptForMotp(final String data, final String otp, final int index, final boolean encrypt) {
        if(encrypt) {
            return SdkCrypto.encryptForMotp(data, otp, index);
        }
        else {
            return SdkCrypto.decryptForMotp(data, otp, index);
        }
    }

    private String getAlias(final String str) {
        return SdkCrypto.getAlias(str);
    }

    /**
     * Differs from updateKeyPair only in passing true as the second argument of generateKeyPair.
     */
    private String genKeyPair(final String alias, final int type) {
        return SdkCrypto.generateKeyPair(alias, true, SSUserManager.mContext, type);
    }

    private String updateKeyPair(final String args1, final int args2) {
        return SdkCrypto.generateKeyPair(args1, false, SSUserManager.mContext, args2);
    }

    private String setOID(final String args1, final String args2) {
        return SdkCrypto.setOID(SSUserManager.mContext, args1, args2);
    }

    private String getOID(final String args1) {
        return SdkCrypto.getOID(SSUserManager.mContext, args1);
    }

    /**
     * Six-argument overload; the four-argument one below calls the matching SdkCrypto overload.
     */
    private String getPKCS7Signature(final String args1, final String args2, final String args3, final String args4, final String args5, final String args6) {
        return SdkCrypto.getPKCS7Signature(SSUserManager.mContext, args1, args2, args3, args4, args5, args6);
    }

    private String setLog(final String args1, final String args2) {
        return SdkCrypto.setLog(SSUserManager.mContext, args1, args2);
    }

    private String getPKCS7Signature(final String args1, final String args2, final String args3, final String args4) {
        return SdkCrypto.getPKCS7Signature(SSUserManager.mContext, args1, args2, args3, args4);
    }

    private String getSignature(final String args1, final int args2) {
        return SdkCrypto.getSignature(args1, args2);
    }

    private String getMD5(final String data) {
        return SdkCrypto.getMD5(data);
    }

    private String getSHA256(final String data) {
        return SdkCrypto.getSHA256(data);
    }

    /**
     * Encodes with the platform default charset and without line breaks.
     */
    private String getBase64(final String data) {
        return Base64.encodeToString(data.getBytes(), Base64.NO_WRAP);
    }

    /**
     * This and the other getKey helpers pass the provider stored by a successful SSInit, which is
     * null after a failed one.
     */
    private String getKeyI01(final String args1, final String args2) {
        return SdkCrypto.getKeyI01(SSUserManager.mProvider, args1, args2);
    }

    private String getKeyI02(final String args1, final String args2, final String args3) {
        return SdkCrypto.getKeyI02(SSUserManager.mProvider, args1, args2, args3);
    }

    private String getKeyR03(final String args1, final String args2, final String args3, final String args4, final String args5) {
        return SdkCrypto.getKeyR03(SSUserManager.mProvider, args1, args2, args3, args4, args5);
    }

    private String getKeyR02(final String args1, final String args2, final String args3) {
        return SdkCrypto.getKeyR02(SSUserManager.mProvider, args1, args2, args3);
    }

    private String getKeyR01(final String args1, final String args2) {
        return SdkCrypto.getKeyR01(SSUserManager.mProvider, args1, args2);
    }

    private String loadKey(final String args1, final int args2) {
        return SdkCrypto.loadKey(args1, args2);
    }


    /**
     * Always returns the text delKey, whatever deleteKeyPair does.
     */
    private String deleteKey(final String args1) {
        SdkCrypto.deleteKeyPair(args1);
        return "delKey";
    }

    /**
     * Always returns the text success.
     */
    private String printLogFile(final String msg) {
        DigestUtil.log("[Log]", msg);
        return "success";
    }

    /**
     * Returns the hex of the encoded public key, or null when the lookup or encoding throws.
     */
    private String getPublicKey(final String alias) {
        try {
            final String pubKey = HexUtil.toHex(CryptoHelper.getPublicKey(alias).getEncoded());
            return pubKey;
        } catch (Exception e) {
            Log.d(TAG, "[getPublicKey][e] " + e.getMessage());
        }

        return null;
    }

}
