/*
 * Wraps the Android Keystore and the SDK's field cipher for the authenticators. Registration calls
 * generateKeyPair under an alias built from the user name and an AAID code, and signing or
 * verifying later looks up the same alias through getPrivateKey or getPublicKey, each of which
 * loads a fresh KeyStore instance. cryptValue works apart from the keystore: it protects stored
 * text values under a string label.
 */
package crypto;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.teltevio.stonepass.libstonepass_sdk.SdkCipher;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.ECGenParameterSpec;

import javax.crypto.Cipher;

/**
 * Key pairs in the Android Keystore under an alias, and encryption of stored values under a label.
 */
public abstract class CryptoHelper {
    /**
     * Mode 1 (Cipher.ENCRYPT_MODE) encrypts value under key, mode 2 (DECRYPT_MODE) reverses it.
     */
    public static String cryptValue(int mode, String key, String value) throws GeneralSecurityException {
        // Any mode other than ENCRYPT_MODE takes the decrypt branch, and both directions use
        // Base64 without line breaks, so the text round-trips as one line.
        return mode == Cipher.ENCRYPT_MODE ? SdkCipher.encryptField(key, value, Base64.NO_WRAP)
                : SdkCipher.decryptField(key, value, Base64.NO_WRAP);
    }

    /**
     * Creates (or replaces) the key pair under alias; algorithm is "EC" (P-256) or "RSA".
     */
    public static KeyPair generateKeyPair(Context context, String alias, String algorithm) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY | KeyProperties.PURPOSE_DECRYPT)
                .setDigests(KeyProperties.DIGEST_SHA256);
        // Case is ignored, so "rsa" and "RSA" both select the 2048-bit branch; every other string,
        // "EC" included, gets the P-256 curve spec.
        if (algorithm.equalsIgnoreCase(KeyProperties.KEY_ALGORITHM_RSA)) {
            builder.setKeySize(2048)
                    .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PSS, KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1);
        } else {
            builder.setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"));
        }
        // The upper-cased name must be one the AndroidKeyStore provider knows, or getInstance
        // throws NoSuchAlgorithmException before any key is made.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(algorithm.toUpperCase(), "AndroidKeyStore");
        generator.initialize(builder.build());
        return generator.generateKeyPair();
    }

    /**
     * The loaded Android Keystore.
     */
    public static KeyStore keyStore() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // The Android Keystore must be loaded, with a null parameter, before any entry can be
        // read.
        keyStore.load(null);
        return keyStore;
    }

    public static PrivateKey getPrivateKey(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException {
        // The alias must name an existing key pair; for an unknown alias getEntry returns null and
        // this line throws.
        return ((KeyStore.PrivateKeyEntry) keyStore().getEntry(alias, null)).getPrivateKey();
    }

    public static PublicKey getPublicKey(String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException {
        return keyStore().getCertificate(alias).getPublicKey();
    }
}
