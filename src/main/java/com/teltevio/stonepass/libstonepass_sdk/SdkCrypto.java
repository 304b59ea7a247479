/*
 * Each static method takes strings from the SDK, does one crypto or storage step, and returns a
 * string. The steps are PIN checks against UafDatabase, field sealing through SdkCipher, and
 * keystore pairs and signatures through CryptoHelper. They also cover OIDs in preferences,
 * digests, and a two-step ECDH exchange whose pairs and session keys live in the two in-memory
 * maps. Calls under one alias must go in order: I01 or R01, then I02 or R02, then R03.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.content.Context;
import android.util.Base64;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.auth.store.UafDatabase;
import crypto.CryptoHelper;
import crypto.HashUtil;
import prefs.PreferenceHelper;

/**
 * The crypto work behind the SDK's JNI callbacks (the private methods of SSUserManager) and the
 * PIN check of setFidoListener. Failures give "" instead of throwing, as the callbacks expect.
 */
public abstract class SdkCrypto {
    /** Key agreement pairs and the session keys agreed with them, by alias. */
    private static final Map<String, KeyPair> AGREEMENT_KEYS = new ConcurrentHashMap<>();
    /**
     * Both maps exist only in memory for the process's life and are shared across threads; nothing
     * here removes an entry, and a new step under the same alias replaces it.
     */
    private static final Map<String, byte[]> SESSION_KEYS = new ConcurrentHashMap<>();

    /**
     * Returns 0 when the uid decrypts to the salted hash of the fcode's SHA-256 (as PinAuth made
     * it) and resets the fail counter; otherwise raises the counter and returns it.
     */
    static int verifyFcode(Context context, String uid, String fcode, Cipher cipher, String userName, String aaId, String label) {
        boolean match;
        try {
            // uid is Base64 without line breaks, and the caller's cipher must already be
            // initialised to decrypt it.
            String plain = new String(cipher.doFinal(Base64.decode(uid, Base64.NO_WRAP)), StandardCharsets.UTF_8);
            // The stored value is checked against the hex SHA-256 of the fcode, not the fcode
            // itself.
            match = HashUtil.verifyHash(DigestUtil.hashToHex(fcode, "SHA-256"), plain);
        } catch (Exception e) {
            // Bad Base64, a failed decryption or a hash mismatch all count as a wrong code.
            match = false;
        }
        UafDatabase uafDatabase = UafDatabase.getInstance(context);
        int failCount = uafDatabase.updateFailCount(uafDatabase.getReadableDatabase(), userName, aaId, label, match);
        // A miss never returns 0, even if the counter reads 0, because 0 means a match.
        return match ? 0 : Math.max(failCount, 1);
    }

    /**
     * Seals data under a key made from otp and index.
     */
    static String encryptForMotp(String data, String otp, int index) {
        try {
            // The key text is otp followed by the decimal index, e.g. otp "123456" and index 2
            // give "1234562"; decryptForMotp must use the same pair.
            return SdkCipher.encryptField(otp + index, data, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Returns "" when otp or index differ from sealing or the text was altered.
     */
    static String decryptForMotp(String data, String otp, int index) {
        try {
            return SdkCipher.decryptField(otp + index, data, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * A keystore alias (and record id) standing for str.
     */
    static String getAlias(String str) {
        // Deterministic: the same str always gives the same 36-character alias, "sdk_" plus the
        // first 32 hex digits of its SHA-256.
        return "sdk_" + DigestUtil.hashToHex(str, "SHA-256").substring(0, 32);
    }

    /**
     * Type 1 makes an RSA pair, any other type an EC pair. With create an existing pair is kept,
     * otherwise it is replaced. Returns the hex of the X.509 public key.
     */
    static String generateKeyPair(String alias, boolean create, Context context, int type) {
        try {
            // With create true, an existing pair is kept and one is made only when missing; with
            // create false, a new pair is always made under the alias.
            if (!create || !CryptoHelper.keyStore().containsAlias(alias)) {
                CryptoHelper.generateKeyPair(context, alias, type == 1 ? "RSA" : "EC");
            }
            return HexUtil.toHex(CryptoHelper.getPublicKey(alias).getEncoded());
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Stores a dotted OID under name; returns it, or "" when it is not a valid OID.
     */
    static String setOID(Context context, String name, String oid) {
        try {
            // Parses only to validate; a malformed OID throws, returns "" and stores nothing.
            new ASN1ObjectIdentifier(oid);
        } catch (Exception e) {
            return "";
        }
        // The preference key is "OID_" plus name, the same key getOID reads.
        PreferenceHelper.setValue(context, "OID_" + name, oid);
        return oid;
    }

    static String getOID(Context context, String name) {
        return PreferenceHelper.getString(context, "OID_" + name);
    }

    /**
     * Signs the OID stored under oidName followed by data with the pair under alias, hash naming
     * the digest ("SHA256"). Base64.
     */
    static String getPKCS7Signature(Context context, String alias, String data, String hash, String oidName) {
        return sign(alias, hash, getOID(context, oidName), data);
    }

    /**
     * The same with a signing time and a nonce signed after the data.
     */
    static String getPKCS7Signature(Context context, String alias, String data, String hash, String oidName, String signingTime, String nonce) {
        return sign(alias, hash, getOID(context, oidName), data, signingTime, nonce);
    }

    /**
     * Signs the parts in the given order, each as UTF-8 with no separator, and returns the raw
     * signature in Base64 NO_WRAP; any failure, such as a missing alias, gives "".
     */
    private static String sign(String alias, String hash, String... parts) {
        try {
            PrivateKey key = CryptoHelper.getPrivateKey(alias);
            // Dashes are dropped and the key picks the scheme: "SHA-256" with an EC key gives
            // "SHA256withECDSA", and with an RSA key "SHA256withRSA".
            Signature signature = Signature.getInstance(hash.replace("-", "") + "with"
                    + (key.getAlgorithm().equalsIgnoreCase("EC") ? "ECDSA" : "RSA"));
            signature.initSign(key);
            for (String part : parts) {
                signature.update(part.getBytes(StandardCharsets.UTF_8));
            }
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Writes msg to the SDK log under tag.
     */
    static String setLog(Context context, String tag, String msg) {
        DigestUtil.log(tag, msg);
        return "success";
    }

    /**
     * Base64 digest of data; bits names the algorithm: 1 for SHA-1, else SHA-bits (256, 384, 512).
     */
    static String getSignature(String data, int bits) {
        try {
            // 1 maps to "SHA-1" and anything else to "SHA-" plus the number, e.g. 384 to
            // "SHA-384"; any failure yields "".
            byte[] digest = DigestUtil.digest2(data.getBytes(StandardCharsets.UTF_8), bits == 1 ? "SHA-1" : "SHA-" + bits);
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    static String getMD5(String data) {
        return DigestUtil.hashToHex(data, "MD5");
    }

    static String getSHA256(String data) {
        return DigestUtil.hashToHex(data, "SHA-256");
    }

    /**
     * ECDH key agreement, initiator side, step 1: a new pair on the named curve ("" for P-256) kept
     * under alias. Returns its Base64 X.509 public key.
     */
    static String getKeyI01(Provider provider, String alias, String curve) {
        // Any earlier pair under alias is replaced, so step 2 must use the public key from the
        // latest call.
        return newAgreementKey(provider, alias, new ECGenParameterSpec(curve.isEmpty() ? "secp256r1" : curve));
    }

    /**
     * Step 2 for either side: the session key agreed with the peer's public key and info, kept
     * under alias. Returns its check value (hex SHA-256 of the key).
     */
    static String getKeyI02(Provider provider, String alias, String peerPublicKey, String info) {
        // Needs the pair from getKeyI01 under the same alias; without it the lookup is null and
        // the result is "".
        return agree(provider, alias, peerPublicKey, info);
    }

    /**
     * Responder side, step 1: a new pair on the curve of the initiator's public key.
     */
    static String getKeyR01(Provider provider, String alias, String peerPublicKey) {
        try {
            // Copying the initiator's curve parameters puts both pairs on one curve, which ECDH
            // requires; a non-EC key fails the cast and returns "".
            return newAgreementKey(provider, alias, ((ECPublicKey) publicKey(provider, peerPublicKey)).getParams());
        } catch (Exception e) {
            return "";
        }
    }

    static String getKeyR02(Provider provider, String alias, String peerPublicKey, String info) {
        return agree(provider, alias, peerPublicKey, info);
    }

    /**
     * AES-GCM with the session key under alias: mode "ENC" seals data (returns Base64), any other
     * mode opens Base64 data. iv is Base64 (12 bytes), aad is bound to the text.
     */
    static String getKeyR03(Provider provider, String alias, String mode, String data, String iv, String aad) {
        try {
            // Any mode other than "ENC", compared case-insensitively, decrypts.
            boolean encrypt = mode.equalsIgnoreCase("ENC");
            Cipher cipher = provider == null ? Cipher.getInstance("AES/GCM/NoPadding") : Cipher.getInstance("AES/GCM/NoPadding", provider);
            // Needs the session key from step 2 under alias; a missing key makes SecretKeySpec
            // throw, so the result is "".
            cipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(SESSION_KEYS.get(alias), "AES"),
                    new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
            // Both sides must pass the same aad or the tag check fails on opening; it goes in
            // before any data.
            cipher.updateAAD(aad.getBytes(StandardCharsets.UTF_8));
            if (encrypt) {
                return Base64.encodeToString(cipher.doFinal(data.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
            }
            return new String(cipher.doFinal(Base64.decode(data, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Peer keys arrive as Base64 NO_WRAP X.509 encodings, the same form newAgreementKey returns.
     */
    private static PublicKey publicKey(Provider provider, String base64) throws Exception {
        KeyFactory factory = provider == null ? KeyFactory.getInstance("EC") : KeyFactory.getInstance("EC", provider);
        return factory.generatePublic(new X509EncodedKeySpec(Base64.decode(base64, Base64.NO_WRAP)));
    }

    private static String newAgreementKey(Provider provider, String alias, AlgorithmParameterSpec params) {
        try {
            KeyPairGenerator generator = provider == null ? KeyPairGenerator.getInstance("EC") : KeyPairGenerator.getInstance("EC", provider);
            generator.initialize(params);
            KeyPair pair = generator.generateKeyPair();
            // Stored before returning, so step 2 can find the private half under alias.
            AGREEMENT_KEYS.put(alias, pair);
            return Base64.encodeToString(pair.getPublic().getEncoded(), Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    private static String agree(Provider provider, String alias, String peerPublicKey, String info) {
        try {
            KeyAgreement agreement = provider == null ? KeyAgreement.getInstance("ECDH") : KeyAgreement.getInstance("ECDH", provider);
            agreement.init(AGREEMENT_KEYS.get(alias).getPrivate());
            agreement.doPhase(publicKey(provider, peerPublicKey), true);
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(agreement.generateSecret());
            // The session key is SHA-256 of the shared secret followed by info's UTF-8, 32 bytes;
            // the two sides get the same key only with the same info.
            byte[] key = sha256.digest(info.getBytes(StandardCharsets.UTF_8));
            SESSION_KEYS.put(alias, key);
            // Only a hash of the key leaves this method, so the sides can compare check values
            // without exposing the key itself.
            return HexUtil.toHex(MessageDigest.getInstance("SHA-256").digest(key));
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * The public key under alias: type 1 as hex, any other type as Base64; "" when absent.
     */
    static String loadKey(String alias, int type) {
        try {
            byte[] encoded = CryptoHelper.getPublicKey(alias).getEncoded();
            // Type 1 gives hex, as generateKeyPair does; other types give Base64 NO_WRAP.
            return type == 1 ? HexUtil.toHex(encoded) : Base64.encodeToString(encoded, Base64.NO_WRAP);
        } catch (Exception e) {
            return "";
        }
    }

    static boolean deleteKeyPair(String alias) {
        try {
            KeyStore keyStore = CryptoHelper.keyStore();
            // Reports presence before the delete; false covers both an absent alias and a keystore
            // error.
            boolean present = keyStore.containsAlias(alias);
            keyStore.deleteEntry(alias);
            return present;
        } catch (Exception e) {
            return false;
        }
    }
}
