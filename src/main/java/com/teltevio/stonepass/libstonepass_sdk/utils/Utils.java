/*
 * Static helpers for facet id computation and matching, unwrapping and parsing UAF JSON through
 * UAFMessage, little-endian integer encoding, hex conversion, UTF-8 byte conversion and
 * timestamped logging. The JSON loaders return null on empty input or any parse failure and log
 * the exception message rather than throwing.
 */
package com.teltevio.stonepass.libstonepass_sdk.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.Keep;

import com.teltevio.stonepass.libstonepass_sdk.msg.client.UAFMessage;

import uaf.ChannelBinding;
import uaf.message.RegistrationRequest;

import java.io.ByteArrayInputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Keep
public abstract class Utils {
    public static final String TAG = Utils.class.getSimpleName();
    public static int TYPE_MOBILE = 2;
    /**
     * Has no initializer, so its value is 0.
     */
    public static int TYPE_NOT_CONNECTED;
    public static int TYPE_WIFI = 1;

    /**
     * True only when facetId appears in facetList with the string's start or end, or a delimiter,
     * on both sides. With facetList ["ab1","ab"] and facetId ab, the first hit is followed by 1
     * and rejected; the search then finds the quoted ab, which matches. Null or empty input gives
     * false.
     */
    public static boolean checkFacetId(String facetId, String facetList) {
        if ((facetId == null) || (facetList == null) || facetId.isEmpty() || facetList.isEmpty()) {
            return false;
        }
        int from = 0;
        int index;
        while ((index = facetList.indexOf(facetId, from)) >= 0) {
            int end = index + facetId.length();
            boolean startOk = (index == 0) || isFacetDelimiter(facetList.charAt(index - 1));
            boolean endOk = (end == facetList.length()) || isFacetDelimiter(facetList.charAt(end));
            if (startOk && endOk) {
                return true;
            }
            // Resuming one past the hit means overlapping occurrences are still checked.
            from = index + 1;
        }
        return false;
    }

    private static boolean isFacetDelimiter(char c) {
        return Character.isWhitespace(c) || c == '"' || c == '\'' || c == ',' || c == ';'
                || c == '[' || c == ']' || c == '{' || c == '}';
    }

    /**
     * Returns two bytes, low byte first; >> binds tighter than &, so the second byte holds bits 8
     * to 15. For example, 0x1234 gives {0x34, 0x12}, and bits above 15 are dropped.
     */
    public static byte[] encodeInt(int value)
    {
        byte[] bytes = new byte[2];
        bytes[0] = (byte)value;
        bytes[1] = (byte)(0xFFFF & value >> 8);
        return bytes;
    }

    /**
     * Returns length bytes, low byte first, and length must be at least 1. Java masks int shift
     * distances to 0..31, so for a length above 4 the bytes repeat starting from the lowest.
     */
    public static byte[] encodeInt(int value, int length)
    {
        byte[] bytes = new byte[length];
        bytes[0] = (byte)value;
        for (int i = 1; i < length; i++) {
            bytes[i] = ((byte)(value >> 8 * i));
        }
        return bytes;
    }

    /**
     * Returns the uafProtocolMessage field of a JSON wrapper, or null when data is empty, cannot
     * be parsed or lacks that field.
     */
    public static String extract(String data) {
        try {
            if (TextUtils.isEmpty(data)) {
                return null;
            }
            UAFMessage msg = new UAFMessage();
            msg.loadFromJson(data);
            return msg.uafProtocolMessage;
        } catch (Exception e) {
            Log.d(TAG, "[extract][e] " + e.getMessage());
        }
        return null;
    }

    public static String getFacetId(Context context) {
        try {
            // Only the first signature is hashed.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            X509Certificate certificate = (X509Certificate)CertificateFactory.getInstance("X509").generateCertificate(new ByteArrayInputStream(packageInfo.signatures[0].toByteArray()));
            // A 20-byte SHA-1 digest gives 27 chars with no trailing '=' or newline.
            String hash = Base64.encodeToString(MessageDigest.getInstance("SHA1").digest(certificate.getEncoded()), Base64.NO_PADDING | Base64.NO_WRAP);
            return "android:apk-key-hash:" + hash;
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException | CertificateException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * True when the text parses as either a JSON object or a JSON array.
     */
    public static boolean isJSONValid(String json)
    {
        try
        {
            new JSONObject(json);
        }
        catch (JSONException e)
        {
            try
            {
                new JSONArray(json);
            }
            catch (JSONException e1)
            {
                return false;
            }
            return true;
        }
        return true;
    }

    public static ChannelBinding loadFromJsonChannelBinding(String data) {
        try {
            if (TextUtils.isEmpty(data)) {
                return null;
            }
            UAFMessage msg = new UAFMessage();
            msg.loadFromJsonChannelBinding(data);
            return msg.channelBinding;
        } catch (Exception e) {
            Log.d(TAG, "[extract][e] " + e.getMessage());
        }
        return null;
    }

    public static RegistrationRequest[] loadFromJsonregistrationRequests(String data) {
        try {
            if (TextUtils.isEmpty(data)) {
                return null;
            }
            UAFMessage msg = new UAFMessage();
            msg.loadFromJsonregistrationRequests(data);
            return msg.registrationRequests;
        } catch (Exception e) {
            Log.d(TAG, "[extract][e] " + e.getMessage());
        }
        return null;
    }

    /**
     * Prefixes msg with the local time to the millisecond; any exception is swallowed.
     */
    public static void printLog(String tag, String msg) {
        try {
            long currentTimeMillis = System.currentTimeMillis();
            Date date = new Date(currentTimeMillis);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
            String str = formatter.format(date);
            Log.d(tag, "[" + str + "] " + msg);
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Each char becomes its code in uppercase hex with at least two digits, so "A" gives "41". A
     * char above 0xFF gives three or four digits, so the output length per char is not fixed.
     */
    public static String stringToHex(String str) {
        String result = "";
        for (int i = 0; i < str.length(); i++) {
            result += String.format("%02X", (int)str.charAt(i));
        }
        return result;
    }

    public static byte[] toBytes(char[] chars) {
        CharBuffer charBuffer = CharBuffer.wrap(chars);
        // The encoder's backing array may be longer than the encoded data, so only the bytes from
        // position to limit are copied.
        ByteBuffer byteBuffer = Charset.forName("UTF-8").encode(charBuffer);
        byte[] bytes = Arrays.copyOfRange(byteBuffer.array(),
                byteBuffer.position(), byteBuffer.limit());
        // Zeroing the backing array leaves the copy intact; the input chars are not cleared.
        Arrays.fill(byteBuffer.array(), (byte) 0); // clear the intermediate buffer
        return bytes;
    }

    public static String toHexString(byte [] bytes)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < bytes.length; i++) {
            // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded lowercase
            // pair: byte 0x0A gives "10a", then "0a".
            buffer.append(Integer.toHexString(0x100 + (bytes[i] & 0xFF)).substring(1));
        }
        return buffer.toString();
    }
}
