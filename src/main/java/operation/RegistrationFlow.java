/*
 * Holds the UAF TLV tag numbers and encoding helpers that AuthResponder also imports, and builds
 * the registration assertion. register assembles the key registration data from the provider's
 * AAID, the hashed final challenge, the key ID, zero counters and the public key, signs it with
 * the user's keystore key, and wraps both in the outer registration TLV returned as Base64url
 * text.
 */
package operation;

import android.util.Base64;

import com.teltevio.stonepass.libstonepass_sdk.DigestUtil;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;

import uaf.asm.RegisterInput;
import uaf.asm.RegisterOutput;
import uaf.auth.AuthProvider;

/**
 * Builds the UAF 1.x registration assertion (UAFV1TLV) for a new key and signs its key
 * registration data with that key (basic surrogate attestation).
 */
public class RegistrationFlow {
    static final int TAG_UAFV1_REG_ASSERTION = 0x3E01;
    static final int TAG_UAFV1_AUTH_ASSERTION = 0x3E02;
    static final int TAG_UAFV1_KRD = 0x3E03;
    static final int TAG_UAFV1_SIGNED_DATA = 0x3E04;
    static final int TAG_ATTESTATION_BASIC_SURROGATE = 0x3E08;
    static final int TAG_SIGNATURE = 0x2E06;
    static final int TAG_KEYID = 0x2E09;
    static final int TAG_FINAL_CHALLENGE = 0x2E0A;
    static final int TAG_AAID = 0x2E0B;
    static final int TAG_PUB_KEY = 0x2E0C;
    static final int TAG_COUNTERS = 0x2E0D;
    static final int TAG_ASSERTION_INFO = 0x2E0E;
    static final int TAG_AUTHENTICATOR_NONCE = 0x2E0F;
    static final int TAG_TRANSACTION_CONTENT_HASH = 0x2E10;

    /**
     * One TLV item: tag and length as two little-endian bytes each, then the parts as the value.
     */
    static byte[] tlv(int tag, byte[]... parts) {
        // Parts are concatenated in order into the value, so nested tlv calls produce nested
        // items.
        ByteArrayOutputStream value = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            value.write(part, 0, part.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Only the first two bytes of each encoded int are written, so tags and lengths must stay
        // under 65536; e.g. tag 0x3E03 with a 10-byte value starts 03 3E 0A 00.
        out.write(Utils.encodeInt(tag), 0, 2);
        out.write(Utils.encodeInt(value.size()), 0, 2);
        out.write(value.toByteArray(), 0, value.size());
        return out.toByteArray();
    }

    /**
     * UAF algorithm codes: signature SECP256R1_ECDSA_SHA256_DER (2) or RSASSA_PSS_SHA256_DER (4).
     */
    static int signatureAlgorithm(String keyAlgorithm) {
        // Any name other than RSA, in any case, is treated as EC.
        return keyAlgorithm.equalsIgnoreCase("RSA") ? 0x04 : 0x02;
    }

    static String encode(byte[] assertion) {
        // URL-safe alphabet, no padding and no line breaks, as Base64url assertions need.
        return Base64.encodeToString(assertion, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * The key pair must be stored under registerInput.userName plus the provider's alias suffix,
     * because AuthProvider.sign signs with that alias.
     */
    public RegisterOutput register(RegisterInput registerInput, KeyPair keyPair, byte[] keyID, AuthProvider provider) {
        try {
            String algorithm = keyPair.getPublic().getAlgorithm();
            // Public key: ECC_X962_DER (0x101) or RSA_2048_DER (0x103), X.509 SubjectPublicKeyInfo.
            int publicKeyAlgorithm = algorithm.equalsIgnoreCase("RSA") ? 0x103 : 0x101;
            // Two four-byte zero counters are written because the new key has not yet signed
            // anything; the final challenge goes in as the SHA-256 of its UTF-8 text, the same way
            // AuthResponder hashes it.
            byte[] krd = tlv(TAG_UAFV1_KRD,
                    tlv(TAG_AAID, provider.getFcode().getBytes(StandardCharsets.UTF_8)),
                    tlv(TAG_ASSERTION_INFO, Utils.encodeInt(1), new byte[]{1},
                            Utils.encodeInt(signatureAlgorithm(algorithm)), Utils.encodeInt(publicKeyAlgorithm)),
                    tlv(TAG_FINAL_CHALLENGE, DigestUtil.digest2(registerInput.finalChallenge.getBytes(StandardCharsets.UTF_8), "SHA-256")),
                    tlv(TAG_KEYID, keyID),
                    tlv(TAG_COUNTERS, Utils.encodeInt(0, 4), Utils.encodeInt(0, 4)),
                    tlv(TAG_PUB_KEY, keyPair.getPublic().getEncoded()));
            // Surrogate attestation: the KRD is signed with the new key itself through
            // AuthProvider.sign, so the signature verifies with the public key carried inside the
            // KRD.
            byte[] attestation = tlv(TAG_ATTESTATION_BASIC_SURROGATE,
                    tlv(TAG_SIGNATURE, AuthProvider.sign(registerInput.userName, krd)));

            RegisterOutput registerOutput = new RegisterOutput();
            registerOutput.assertionScheme = provider.getProtocol();
            // The KRD and the attestation sit side by side in the outer item, in that order.
            registerOutput.assertion = encode(tlv(TAG_UAFV1_REG_ASSERTION, krd, attestation));
            return registerOutput;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
