/*
 * Hex random values and salted SHA-256 hashes for record salts and unique ids; verification
 * recomputes the hash from the salt stored in front.
 */
package crypto;

import com.teltevio.stonepass.libstonepass_sdk.DigestUtil;
import com.teltevio.stonepass.libstonepass_sdk.HexUtil;

import java.security.SecureRandom;

/**
 * Random values and salted hashes. A salted hash keeps its salt in front ("salt:hash"), so it can
 * be verified from the data alone.
 */
public abstract class HashUtil {
    private static final SecureRandom RANDOM = new SecureRandom();

    private static String randomHex(int size) {
        byte[] bytes = new byte[size];
        RANDOM.nextBytes(bytes);
        return HexUtil.toHex(bytes);
    }

    public static String generateSalt() {
        return randomHex(16);
    }

    public static String generateRandom() {
        return randomHex(32);
    }

    public static String saltedHash(String data, String salt) {
        return salt + ":" + DigestUtil.hashToHex(salt + data, "SHA-256");
    }

    public static boolean verifyHash(String data, String saltedHash) {
        int split = saltedHash.indexOf(':');
        // The salt is everything before the first colon, so a value with no colon or with an empty
        // salt fails; e.g. "ab:<hash>" is checked against saltedHash(data, "ab").
        return split > 0 && saltedHash.equals(saltedHash(data, saltedHash.substring(0, split)));
    }
}
