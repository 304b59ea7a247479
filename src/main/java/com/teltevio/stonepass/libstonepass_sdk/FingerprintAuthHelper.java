/*
 * Static helpers for fingerprint hardware checks and for AES keys in the Android Keystore. Each
 * method adds the "teltevio_" prefix to the service id itself, so callers pass the bare id.
 * getOrCreateKey reuses or generates a key, bound to user authentication when useFido is set, and
 * getCipher builds the AES/CBC/PKCS7 cipher from that key for encryption or, given the IV, for
 * decryption. canAttemptFingerprint limits how often attempts are allowed, using a millisecond
 * timestamp kept in preferences.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import auth.AuthException;
import prefs.PreferenceHelper;

public abstract class FingerprintAuthHelper {
    private static final String logTag = "c";

    /**
     * Returns 0 when hardware is present and a fingerprint is enrolled, -2 for no hardware, -3 for
     * nothing enrolled, and -4 when the manager throws, including when it is null.
     */
    protected static int checkFingerprintDevice(FingerprintManager manager) {
        try {
            boolean isSupported;
            boolean isEnrolled;
            isSupported = manager.isHardwareDetected();
            isEnrolled = manager.hasEnrolledFingerprints();

            if (!isSupported) {
                return -2;
            } else if (!isEnrolled) {
                // A null model can't be matched against the list, so it gets the not-enrolled
                // code.
                if (Build.MODEL == null) {
                    return -3;
                } else {
                    // These Samsung models are reported like devices without fingerprint hardware
                    if (Build.MODEL.contains("SM-G900") || Build.MODEL.contains("SM-G906") || Build.MODEL.contains("SM-N910") || Build.MODEL.contains
                            ("SM-N916")) {
                        return -2;
                    } else {
                        return -3;
                    }
                }
            }
            return 0;
        } catch (Exception e) {
            Log.d(logTag, "[Check Device][e] " + e.getMessage());
            e.getStackTrace();
            return -4;
        }
    }

    /**
     * When loadExistingKeyStore is true and a key exists, the keystore holding it is returned.
     * Otherwise a new key is generated under the same alias. useFido makes the key require user
     * authentication and, on API 24 and later, become invalid when new fingerprints are enrolled.
     * Any failure returns null.
     */
    protected static KeyStore getOrCreateKey(Context context, boolean useFido, String serviceId, boolean loadExistingKeyStore) {
        KeyStore keyStore = null;

        try {
            if (loadExistingKeyStore) {
                if (hasKey(serviceId)) {
                    keyStore = loadKey(serviceId);
                }
            }

            if (keyStore != null)
                return keyStore;

            int sdk = android.os.Build.VERSION.SDK_INT;
            KeyGenParameterSpec.Builder builder;
            KeyStore newKeyStore = KeyStore.getInstance("AndroidKeyStore");
            KeyGenerator keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");

            newKeyStore.load(null);

            // The prefix is added only after the existence check, because hasKey and loadKey add
            // it themselves.
            serviceId = "teltevio_" + serviceId;


            builder = new KeyGenParameterSpec.Builder(serviceId,
                    KeyProperties.PURPOSE_ENCRYPT |
                            KeyProperties.PURPOSE_DECRYPT);
            builder.setBlockModes(KeyProperties.BLOCK_MODE_CBC);
            builder.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7);
            builder.setUserAuthenticationRequired(useFido);

            if (sdk >= Build.VERSION_CODES.N) {
                builder.setInvalidatedByBiometricEnrollment(useFido);
            }

            keyGen.init(builder.build());
            keyGen.generateKey();
            return newKeyStore;
        } catch (Exception e) {
            Log.d(logTag, "[GenKey] " + e.getMessage());
        }
        return keyStore;
    }

    /**
     * Returns a loaded keystore only when the prefixed alias holds a key; otherwise it returns
     * null, so callers can read null as "no key".
     */
    protected static KeyStore loadKey(String serviceId) {
        KeyStore loadedKeystore;
        serviceId = "teltevio_" + serviceId;
        try {
            loadedKeystore = KeyStore.getInstance("AndroidKeyStore");
            loadedKeystore.load(null);

            if (loadedKeystore.isKeyEntry(serviceId)) {
                return loadedKeystore;
            }
        } catch (Exception e) {
            Log.d(logTag, "[loadKeyStore][e] " + e.getMessage());
            return null;
        }

        return null;
    }

    /**
     * For encryption the provider picks a fresh IV, which the caller has to read from the cipher
     * and keep; decryption needs that same IV. A null IV, a bad IV or a key that can't be used for
     * decryption becomes AuthException 200. In encrypt mode, key problems propagate as
     * InvalidKeyException.
     */
    protected static Cipher getCipher(KeyStore keystore, int mode, byte[] IVvalue, String serviceId) throws AuthException, InvalidKeyException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, NoSuchPaddingException {
        SecretKey secretkey = (SecretKey) keystore.getKey("teltevio_" + serviceId, null);

        if (mode == Cipher.ENCRYPT_MODE) {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            cipher.init(Cipher.ENCRYPT_MODE, secretkey);
            return cipher;
        } else {
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
            try {
                IvParameterSpec IV = new IvParameterSpec(IVvalue);
                cipher.init(Cipher.DECRYPT_MODE, secretkey, IV);
            } catch (Exception e) {
                throw new AuthException((short) 200);
            }
            return cipher;
        }
    }

    protected static void cancel(FingerprintHandler handler) {
        handler.cancel();
    }

    /**
     * The stored timestamp is in milliseconds, and both it and the current time are truncated to
     * whole seconds before comparing. For example, stored 1000000 and now 1031999 gives 31, which
     * is false, while now 1032000 gives 32, which is true. A non-numeric stored value throws
     * NumberFormatException.
     */
    protected static boolean canAttemptFingerprint(Context context) {

        boolean result = false;

        String attempt = PreferenceHelper.getString(context, "fingerprint_attempt");

        //if has never been attempted or at least 32 seconds have passed since the last attempt
        if (attempt.isEmpty() || System.currentTimeMillis() / 1000 - Long.parseLong(attempt) / 1000 >= 32L) {
            result = true;
        }

        return result;
    }

    /**
     * Returns true whether or not a key existed; a deletion error is only logged.
     */
    protected static boolean deleteKey(String serviceId) {
        serviceId = "teltevio_" + serviceId;
        try {
            KeyStore loadedKeystore = KeyStore.getInstance("AndroidKeyStore");
            loadedKeystore.load(null);
            if (loadedKeystore.isKeyEntry(serviceId)) {
                loadedKeystore.deleteEntry(serviceId);
            }
        } catch (Exception e) {
            Log.d(logTag, "[loadKeyStore][e] " + e.getMessage());
        }
        return true;
    }

    /**
     * Unlike loadKey, keystore errors propagate to the caller instead of counting as "absent".
     */
    protected static boolean hasKey(String serviceId) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        serviceId = "teltevio_" + serviceId;
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");

        ks.load(null);
        if (ks.isKeyEntry(serviceId)) {
            return true;
        }

        return false;
    }
}
