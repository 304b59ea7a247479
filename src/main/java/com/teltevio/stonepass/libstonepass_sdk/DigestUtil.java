/*
 * Encrypts and decrypts strings with an AES/CBC/PKCS7 key that lives in the Android Keystore under
 * the app's package name, and returns the ciphertext as Base64 text. It also offers message-digest
 * helpers and a debug logger that writes to logcat and appends to a file on external storage.
 * generateKey has to run before encrypt or decrypt so that the alias holds a key. encrypt and
 * decrypt share state only through initCipher: encryption stores its fresh IV in the private
 * "pref" SharedPreferences under "<package>_iv", and decryption uses whichever IV was stored there
 * last.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public abstract class DigestUtil {

    /**
     * Turns plainText into bytes with the platform default charset, encrypts them under a new IV
     * and returns unwrapped Base64. Any exception, including a null cipher from initCipher, is
     * logged and the method returns the empty string.
     */
    protected static String encrypt(Context context, String plainText) {
        String encryptText = "";
        try {
            Cipher cipher = initCipher(context, Cipher.ENCRYPT_MODE);
            byte[] encryption = cipher.doFinal(plainText.getBytes());
            encryptText = Base64.encodeToString(encryption, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.d("TEST", "[encrypt] " + e.getMessage());
        }
        return encryptText;
    }

    /**
     * Reverses encrypt: it Base64-decodes the text, decrypts it with the IV saved by the latest
     * encrypt call and builds a String with the default charset. On any exception it returns the
     * empty string.
     */
    protected static String decrypt(Context context, String encryptedText, String keyAlias) {
        String plainText = "";
        try {
            Cipher cipher = initCipher(context, Cipher.DECRYPT_MODE);
            byte[] encryptedByte = Base64.decode(encryptedText, Base64.NO_WRAP);
            plainText = new String(cipher.doFinal(encryptedByte));
        } catch (Exception e) {
        }

        return plainText;
    }

    /**
     * Digests the UTF-8 bytes with the named algorithm and returns lowercase hex, two characters
     * per byte. An unknown algorithm surfaces as a RuntimeException, not as an empty result.
     */
    public static String hashToHex(String plainText, String algorithm) {
        String hex = "";
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance(algorithm);
            byte[] array = messageDigest.digest(plainText.getBytes("UTF-8"));
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < array.length; ++i) {
                // Masking with 0xFF makes the byte unsigned. toHexString drops leading zeros, so
                // 0x0A gives "a", which the next step pads to "0a".
                String s = Integer.toHexString(array[i] & 0xFF);
                if (s.length() == 1)
                    sb.append('0');
                sb.append(s);
            }
            hex = sb.toString();
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        return hex;
    }

    /**
     * Both modes look up the key by the package-name alias that generateKey creates. In encrypt
     * mode the provider chooses a random IV, which is saved right away so decrypt mode can rebuild
     * the same IvParameterSpec. Exceptions are logged rather than thrown.
     */
    private static Cipher initCipher(Context context, int mode) {
        Cipher cipher = null;
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            String alias = context.getPackageName();
            String ivKey;
            if (mode == Cipher.ENCRYPT_MODE) {
                SecretKey key = (SecretKey) keyStore.getKey(alias, null);
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                cipher.init(mode, key);
                String ivValue = Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP);
                ivKey = alias + "_iv";

                SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putString(ivKey, ivValue);
                editor.apply();
            } else {
                SecretKey key = (SecretKey) keyStore.getKey(alias, null);
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

                ivKey = alias + "_iv";
                SharedPreferences pref = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
                // An IV that was never stored decodes to zero bytes, which CBC rejects at init.
                // The method then returns an uninitialised cipher, and doFinal fails in the
                // caller's catch.
                String ivValue = pref.getString(ivKey, "");
                byte[] iv = Base64.decode(ivValue, Base64.NO_WRAP);
                IvParameterSpec param = new IvParameterSpec(iv);
                cipher.init(Cipher.DECRYPT_MODE, key, param);
            }
        } catch (Exception e) {
            Log.d("TEST", "[initCipher] " + e.getMessage());
        }
        return cipher;
    }

    /**
     * Creates the key only when the alias is missing, so repeated calls keep the existing key and
     * data encrypted with it stays decryptable. The spec limits the key to CBC with PKCS7 padding,
     * which is the transformation initCipher requests.
     */
    protected static void generateKey(Context context) {
        boolean hasKeyEntry = hasKeyEntry(context);
        if (hasKeyEntry) {
            return;
        }

        try {
            String alias = context.getPackageName();
            KeyGenerator keyGenerator;
            keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            keyGenerator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties
                                                                                                              .PURPOSE_DECRYPT)
                              .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                              .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7).build());
            keyGenerator.generateKey();
        } catch (Exception e) {
            Log.d("TEST", "[generateKey] " + e.getMessage());
        }
    }

    private synchronized static void writeLog(String tag, String msg) {
        writeLogFile("teltevio/log.txt", tag, msg);
    }

    /**
     * Opens the file in append mode on every call, writes one line (timestamp, tag, a tab, the
     * message, CRLF) and closes the file. Any exception is ignored silently.
     */
    private synchronized static void writeLogFile(String fileName, String tag, String msg) {
        try {
            String extStorageState = Environment.getExternalStorageState();
            if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
                return;
            }

            File logFile = new File(Environment.getExternalStorageDirectory(), fileName);
            File logPath = logFile.getParentFile();
            logPath.mkdirs();
            Log.d("ContentValues", "[internalWriteLog] " + logFile.toString());

            BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(
                    new FileOutputStream(logFile, true)));

            Calendar cal = Calendar.getInstance();
            // Calendar months start at zero, hence the +1: month index 2 prints as "03". Each
            // field is zero-padded to a fixed width.
            String str = String.format(Locale.getDefault(), "%d-%02d-%02d %02d:%02d:%02d.%03d",
                    cal.get(Calendar.YEAR),
                    cal.get(Calendar.MONTH) + 1,
                    cal.get(Calendar.DAY_OF_MONTH),
                    cal.get(Calendar.HOUR_OF_DAY),
                    cal.get(Calendar.MINUTE),
                    cal.get(Calendar.SECOND),
                    cal.get(Calendar.MILLISECOND)
                                            );

            writer.write(str + " " + tag + " \t" + msg + "\r\n");
            writer.close();
        } catch (Exception e) {
        }
    }

    private synchronized static boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(extStorageState)) {
            return false;
        }
        return true;
    }

    /**
     * Returns the raw digest bytes; unlike hashToHex, a NoSuchAlgorithmException reaches the
     * caller.
     */
    public static byte[] digest2(byte[] data, String algorithmName) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(algorithmName);
        return digest.digest(data);
    }

    /**
     * Any keystore error counts as "no key", which makes generateKey try to create one.
     */
    private static boolean hasKeyEntry(Context context) {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);

            String alias = context.getPackageName();
            return keyStore.isKeyEntry(alias);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Produces no output at all, not even to logcat, when external storage is not mounted.
     * Otherwise it prefixes the process and thread ids, and the synchronized writers append whole
     * lines one at a time.
     */
    public static void log(String tag, String msg) {
        if (!isExternalStorageMounted()) {
            return;
        }

        int pid = android.os.Process.myPid();
        long tid = Thread.currentThread().getId();
        msg = "Process id: " + pid + " Thread id: " + tid + " " + msg;

        Log.d(tag, msg);
        writeLog(tag, msg);
    }
}
