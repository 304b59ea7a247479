/*
 * Derives an AES-128 key from the key text and seals with a fresh 96-bit IV and a 128-bit tag;
 * decryption reads the IV back from the front. Both calls must use the same Base64 flags.
 */
package com.teltevio.stonepass.libstonepass_sdk;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-GCM encryption of one stored field under a key text (such as the record's unique id). The
 * output is the random IV followed by the sealed value, Base64-encoded with the given flags; a
 * wrong key or altered text fails to decrypt.
 */
public abstract class SdkCipher {
    private static final SecureRandom RANDOM = new SecureRandom();

    private static Cipher cipher(int mode, String key, byte[] iv) throws GeneralSecurityException {
        // The key is the first 16 bytes of SHA-256 over the key text's UTF-8, so any text maps to
        // an AES-128 key and equal texts give equal keys.
        byte[] keyBytes = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8)), 16);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(keyBytes, "AES"), new GCMParameterSpec(128, iv));
        return cipher;
    }

    public static String encryptField(String key, String value, int flags) throws GeneralSecurityException {
        byte[] iv = new byte[12];
        // A new IV per call means sealing the same value twice gives different text.
        RANDOM.nextBytes(iv);
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE, key, iv).doFinal(value.getBytes(StandardCharsets.UTF_8));
        // Layout: 12 IV bytes, then the ciphertext with its 16-byte tag, so a 4-byte value gives
        // 32 bytes, or 44 Base64 characters.
        byte[] out = Arrays.copyOf(iv, iv.length + sealed.length);
        System.arraycopy(sealed, 0, out, iv.length, sealed.length);
        return Base64.encodeToString(out, flags);
    }

    public static String decryptField(String key, String value, int flags) throws GeneralSecurityException {
        byte[] in = Base64.decode(value, flags);
        // A tag mismatch, from a wrong key or altered text, makes doFinal throw
        // AEADBadTagException.
        byte[] plain = cipher(Cipher.DECRYPT_MODE, key, Arrays.copyOf(in, 12)).doFinal(in, 12, in.length - 12);
        return new String(plain, StandardCharsets.UTF_8);
    }
}
