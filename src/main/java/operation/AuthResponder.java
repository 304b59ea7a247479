/*
 * Produces the signed UAF authentication assertion for one stored record. init first proves that
 * the given cipher can open the record's encrypted uid and rebuilds the key ID from it, then
 * raises the stored counter, hashes the transaction and final challenge, and signs the signed-data
 * block through AuthProvider.sign. The TLV tags and helpers come from RegistrationFlow, so both
 * assertions share one encoding.
 */
package operation;

import android.content.Context;
import android.util.Base64;

import com.teltevio.stonepass.libstonepass_sdk.DigestUtil;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;

import app.auth.store.AuthRecord;
import app.auth.store.UafDatabase;
import config.Constants;
import crypto.CryptoHelper;
import crypto.HashUtil;
import uaf.asm.AuthRequest;
import uaf.asm.AuthResult;
import uaf.auth.AuthProvider;

import static operation.RegistrationFlow.*;

/**
 * Builds and signs the UAF 1.x authentication assertion (UAFV1TLV) for a registered record.
 */
public class AuthResponder {
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Context context;
    private final Cipher cipher;

    public AuthResponder(Context context, Cipher cipher) {
        this.context = context;
        this.cipher = cipher;
    }

    /**
     * The cipher must decrypt the record's uid, which only the key of the registration can do. The
     * uid's plain text is the first salted hash of the registration's key ID, so the key ID is
     * derived from it; the sign counter is the record's count, raised by one per assertion.
     */
    public AuthResult init(AuthRecord record, String fcode, AuthRequest request, String assertionScheme) {
        byte[] keyID;
        try {
            // A cipher from another key or a changed uid makes doFinal throw, which becomes the
            // "uid not verified" failure before anything is counted or signed.
            String uid = new String(cipher.doFinal(Base64.decode(record.uniqueId, Base64.NO_WRAP)), StandardCharsets.UTF_8);
            // Same derivation as at registration: the SHA-1 hex of saltedHash(uid, salt), sent as
            // that hex text's bytes, so the key ID matches the one in the registration assertion.
            keyID = DigestUtil.hashToHex(HashUtil.saltedHash(uid, record.salt), "SHA-1").getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IllegalStateException("uid not verified", e);
        }
        try {
            // The AAID is "0042#" plus a code, so substring(5) gives the code; e.g. "0042#0203"
            // gives "0203", index 2, the PATTERN authenticator. An unknown code gives -1 and the
            // array access below throws.
            int index = Arrays.asList(Constants.AAID_CODES).indexOf(record.aaId.substring(5));
            UafDatabase userDb = UafDatabase.getInstance(context);
            // The value updateCount returns becomes the sign counter written into the assertion.
            int counter = userDb.updateCount(userDb.getWritableDatabase(), record.userName, record.aaId,
                    Constants.AUTHENTICATORS[index], false);
            byte[] transactionHash = new byte[0];
            // Only the first transaction is hashed, from its Base64url content; with none, the
            // hash item is written with zero length.
            if (request.transaction != null && request.transaction.length > 0) {
                transactionHash = DigestUtil.digest2(Base64.decode(request.transaction[0].content, Base64.URL_SAFE), "SHA-256");
            }
            byte[] nonce = new byte[8];
            RANDOM.nextBytes(nonce);
            // The public key under userName plus code tells whether the key is RSA or EC, which
            // selects the algorithm code in the assertion info.
            String algorithm = CryptoHelper.getPublicKey(record.userName + Constants.AAID_CODES[index]).getAlgorithm();
            // Authentication mode 1: user verified; 2: transaction content shown as well.
            byte[] signedData = tlv(TAG_UAFV1_SIGNED_DATA,
                    tlv(TAG_AAID, record.aaId.getBytes(StandardCharsets.UTF_8)),
                    tlv(TAG_ASSERTION_INFO, Utils.encodeInt(1), new byte[]{(byte) (transactionHash.length > 0 ? 2 : 1)},
                            Utils.encodeInt(signatureAlgorithm(algorithm))),
                    tlv(TAG_AUTHENTICATOR_NONCE, nonce),
                    tlv(TAG_FINAL_CHALLENGE, DigestUtil.digest2(request.finalChallenge.getBytes(StandardCharsets.UTF_8), "SHA-256")),
                    tlv(TAG_TRANSACTION_CONTENT_HASH, transactionHash),
                    tlv(TAG_KEYID, keyID),
                    tlv(TAG_COUNTERS, Utils.encodeInt(counter, 4)));
            byte[] signature = AuthProvider.sign(record.userName, signedData);

            AuthResult result = new AuthResult();
            result.assertionScheme = assertionScheme;
            // The outer item wraps the signed data and then the signature item, Base64url without
            // padding.
            result.assertion = encode(tlv(TAG_UAFV1_AUTH_ASSERTION, signedData, tlv(TAG_SIGNATURE, signature)));
            return result;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
