/*
 * createSecret calls generateKey before encrypting, while loadSecret only decrypts with the
 * package-name alias, so loading relies on a key made by an earlier createSecret.
 */
package security;

import android.content.Context;

import com.teltevio.stonepass.libstonepass_sdk.DigestUtil;

/**
 * Keeps a secret encrypted with the app's keystore key (DigestUtil's key aliased by the package
 * name).
 */
public abstract class SecretHelper extends DigestUtil {
    public static String createSecret(Context context, String plainText) {
        generateKey(context);
        return encrypt(context, plainText);
    }

    public static String loadSecret(Context context, String secret) {
        return decrypt(context, secret, context.getPackageName());
    }
}
