// Stand-in for the native library stonepass_android: stubs/native/stonepass_android.c forwards each NDKInterface method to the same-named method here.
package stubs;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.teltevio.stonepass.libstonepass_sdk.HexUtil;
import com.teltevio.stonepass.libstonepass_sdk.SSUserManager;
import com.teltevio.stonepass.libstonepass_sdk.SdkCipher;
import com.teltevio.stonepass.libstonepass_sdk.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import crypto.CryptoHelper;
import crypto.HashUtil;

/**
 * The SDK's native side. MOTP state lives in the SDK's MotpDatabase and keystore, reached through
 * the SDK's own JNI callbacks (the private methods of SSUserManager), as the library does.
 * Results are JSON: {"RESULT":"SUCCESS",...} or {"RESULT":"FAIL","ERRORCODE":..}.
 */
abstract class NativeSdk {
    static final String E_REQUEST = "1001", E_NOT_REGISTERED = "1002", E_KEY = "1003", E_VERIFY = "1004";

    private static JSONObject result(String result) throws JSONException {
        return new JSONObject().put("RESULT", result);
    }

    private static String fail(String errorCode) {
        try {
            return result("FAIL").put("ERRORCODE", errorCode).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Calls the SDK callback name with args; String args are converted to int or boolean
     * parameters as the callback declares them.
     */
    static Object callback(String name, Object... args) throws Exception {
        for (Method method : SSUserManager.class.getDeclaredMethods()) {
            Class<?>[] types = method.getParameterTypes();
            if (!method.getName().equals(name) || types.length != args.length) {
                continue;
            }
            for (int i = 0; i < args.length; i++) {
                if (args[i] instanceof String && types[i] == int.class) {
                    args[i] = Integer.parseInt((String) args[i]);
                } else if (args[i] instanceof String && types[i] == boolean.class) {
                    args[i] = Boolean.parseBoolean((String) args[i]);
                }
            }
            method.setAccessible(true);
            return method.invoke(new SSUserManager(), args);
        }
        throw new NoSuchMethodException(name);
    }

    static int SSInit(Context context, String conf) {
        if (context == null) {
            return -1;
        }
        SSGetDUID(context);
        return 0;
    }

    /**
     * A random device id made on first use and kept.
     */
    static String SSGetDUID(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("sdk_native", Context.MODE_PRIVATE);
        String duid = prefs.getString("DUID", "");
        if (duid.isEmpty()) {
            duid = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString("DUID", duid).apply();
        }
        return duid;
    }

    /**
     * Runs one SDK callback: {"FUNCTION":name,"ARGS":[...]} gives {"RESULT":"SUCCESS","DATA":..}.
     */
    static String StonePASS(Context context, String request) {
        try {
            JSONObject in = new JSONObject(request);
            JSONArray array = in.optJSONArray("ARGS");
            Object[] args = new Object[array == null ? 0 : array.length()];
            for (int i = 0; i < args.length; i++) {
                args[i] = array.isNull(i) ? null : array.get(i).toString();
            }
            return result("SUCCESS").put("DATA", String.valueOf(callback(in.getString("FUNCTION"), args))).toString();
        } catch (Exception e) {
            return fail(E_REQUEST);
        }
    }

    /**
     * Makes the device's MOTP key pair (RSA, so the server can wrap the seed for it) and its record.
     * USERDATA is the device id the server returns as MOTPINFO.
     */
    static String SSRegisterMotpPin(Context context, String pin) {
        try {
            String duid = SSGetDUID(context);
            String alias = (String) callback("getAlias", duid);
            String publicKey = (String) callback("updateKeyPair", alias, 1);
            if (publicKey.isEmpty()) {
                return fail(E_KEY);
            }
            boolean added = (Boolean) callback("addUserInfoForMotp", alias, HashUtil.generateSalt(), duid,
                    SdkCipher.encryptField(alias, "0", Base64.NO_WRAP));
            return added ? result("SUCCESS").put("PUBLICKEY", publicKey).put("USERDATA", duid).toString() : fail(E_NOT_REGISTERED);
        } catch (Exception e) {
            return fail(E_KEY);
        }
    }

    /**
     * Unwraps the server's seed (SKEY) with the device key of mdn (the MOTPINFO) and returns it
     * sealed under the record's salt as SECRET, the value SSGenerateMotp takes.
     */
    static String SSInitializeMotp(Context context, String mdn, String sKey) {
        try {
            String alias = (String) callback("getAlias", mdn);
            String salt = (String) callback("getDBDataForMotp", alias, 1);
            if (salt.isEmpty()) {
                return fail(E_NOT_REGISTERED);
            }
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.DECRYPT_MODE, CryptoHelper.getPrivateKey(alias));
            String seed = HexUtil.toHex(rsa.doFinal(Base64.decode(sKey, Base64.NO_WRAP)));
            return result("SUCCESS").put("SECRET", callback("endecryptForMotp", seed, salt, 0, true)).toString();
        } catch (Exception e) {
            return fail(E_KEY);
        }
    }

    /**
     * TOTP (RFC 6238: HMAC-SHA1, 30 s, 6 digits) of the seed sealed in secret, at currentTime (Unix
     * seconds; null for now). A secret that does not open raises the record's fail counter.
     */
    static String SSGenerateMotp(Context context, String userName, String secret, String currentTime) {
        try {
            String alias = (String) callback("getAlias", SSGetDUID(context));
            String salt = (String) callback("getDBDataForMotp", alias, 1);
            if (salt.isEmpty()) {
                return fail(E_NOT_REGISTERED);
            }
            String seed = secret == null ? "" : (String) callback("endecryptForMotp", secret, salt, 0, false);
            if (seed.isEmpty()) {
                int failCount = (Integer) callback("updateFailCountForMotp", alias, false);
                return result("FAIL").put("ERRORCODE", E_VERIFY).put("FAILCOUNT", failCount).toString();
            }
            callback("updateFailCountForMotp", alias, true);
            long time = currentTime == null ? System.currentTimeMillis() / 1000 : Long.parseLong(currentTime);
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(HexUtil.fromHex(seed), "HmacSHA1"));
            byte[] hash = mac.doFinal(ByteBuffer.allocate(8).putLong(time / 30).array());
            int offset = hash[hash.length - 1] & 0xF;
            int code = (ByteBuffer.wrap(hash, offset, 4).getInt() & 0x7FFFFFFF) % 1000000;
            return result("SUCCESS").put("MOTP", String.format("%06d", code)).toString();
        } catch (Exception e) {
            return fail(E_KEY);
        }
    }

    /**
     * An auth code bound to a second value and a usage limit: SHA-256 hex of the three.
     */
    static String SSGenerateAuthCodeData(Context context, String pin, String motp, String maxUsageCount) {
        try {
            if (pin == null || pin.isEmpty()) {
                return fail(E_REQUEST);
            }
            Object data = callback("getSHA256", pin + ":" + motp + ":" + maxUsageCount);
            return result("SUCCESS").put("AUTHCODEDATA", data).toString();
        } catch (Exception e) {
            return fail(E_REQUEST);
        }
    }

    /**
     * Keeps userInfo sealed under pwd in the user's record.
     */
    static String SSSaveUserInfo(Context context, String userName, String userInfo, String pwd) {
        try {
            String alias = (String) callback("getAlias", userName);
            String salt = HashUtil.generateSalt();
            String sealed = (String) callback("endecryptForMotp", userInfo, pwd + salt, 1, true);
            boolean added = (Boolean) callback("addUserInfoForMotp", alias, salt, sealed,
                    SdkCipher.encryptField(alias, "0", Base64.NO_WRAP));
            return added ? result("SUCCESS").toString() : fail(E_NOT_REGISTERED);
        } catch (Exception e) {
            return fail(E_REQUEST);
        }
    }

    /**
     * A secure keypad reports positions on its shuffled layout: {"KEYS":"7302..","INPUT":[1,0,..]}
     * gives the digits at those positions ("" when unreadable).
     */
    static String SSGetKeypadValue(Context context, String keypad) {
        try {
            JSONObject json = new JSONObject(keypad);
            String keys = json.getString("KEYS");
            JSONArray input = json.getJSONArray("INPUT");
            StringBuilder value = new StringBuilder();
            for (int i = 0; i < input.length(); i++) {
                value.append(keys.charAt(input.getInt(i)));
            }
            return value.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Fetches the trusted facet list at appId and checks that facetId is among its ids.
     */
    static boolean SSTrustFacetID(Context context, String facetId, String appId) {
        try (InputStream in = new URL(appId).openStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            JSONArray facets = new JSONObject(body.toString("UTF-8")).getJSONArray("trustedFacets");
            for (int i = 0; i < facets.length(); i++) {
                JSONArray ids = facets.getJSONObject(i).getJSONArray("ids");
                for (int j = 0; j < ids.length(); j++) {
                    if (Utils.checkFacetId(facetId, ids.getString(j))) {
                        return true;
                    }
                }
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }
}
