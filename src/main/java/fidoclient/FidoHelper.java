/*
 * Talks to the FIDO server over HTTP POST with JSON bodies: buildRequest makes a request,
 * sendRequest posts it to /request and keeps only accepted replies, and the SDK's result goes back
 * through sendResponse to /response with the operation name added. MOTP registration takes the
 * same shape on /motp. Every network call ends in post, which blocks its caller until a reply or a
 * failure, and each failure comes back as an empty string rather than an exception.
 */
package fidoclient;

import android.content.Context;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.FutureTask;

/**
 * Messages to and from the FIDO server (base URL serverInfo): request/response of UAF operations
 * and MOTP registration, plus toasts and the demo's preferences.
 */
public abstract class FidoHelper {
    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static String loadPreference(Context context, String key) {
        // All demo values share the "fido_demo" file, and a key that was never saved reads as "".
        return context.getSharedPreferences("fido_demo", Context.MODE_PRIVATE).getString(key, "");
    }

    public static void savePreference(Context context, String key, String value) {
        context.getSharedPreferences("fido_demo", Context.MODE_PRIVATE).edit().putString(key, value).apply();
    }

    /**
     * The server request for a UAF operation ("Reg", "Auth", "Dereg") of userName with the given
     * authenticator (FINGERPRINT, PINCODE, ...); transaction is Base64url text to confirm or "".
     */
    public static String buildRequest(String operation, String userName, String transaction, String systemId,
                                      String authenticator, String duid, String authCodeData) {
        try {
            // Empty strings are sent as keys with empty values.
            return new JSONObject().put("op", operation).put("userName", userName).put("transaction", transaction)
                    .put("systemId", systemId).put("authenticator", authenticator).put("duid", duid)
                    .put("authCodeData", authCodeData).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * The portal's request: a PIN authenticator and no transaction.
     */
    public static String buildRequest(String operation, String userName, String duid) {
        return buildRequest(operation, userName, "", "", "PINCODE", duid, "");
    }

    /**
     * Returns the server's reply ({"statusCode":1200,"uafRequest":...}), or "" when it refused the
     * request or could not be reached.
     */
    public static String sendRequest(String serverInfo, String request) {
        String reply = post(serverInfo + "/request", request);
        try {
            // Only statusCode 1200 counts as accepted; an empty reply from post, a body that is
            // not JSON or a missing statusCode all raise JSONException and also give "".
            return new JSONObject(reply).getInt("statusCode") == 1200 ? reply : "";
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Sends the SDK's result of an operation to the server; returns its reply with statusCode (1200
     * accepted), or "" when it could not be reached.
     */
    public static String sendResponse(String serverInfo, String operation, String message) {
        try {
            // message must be a JSON object, since "op" is added to it; text that does not parse
            // gives "" without any network call.
            return post(serverInfo + "/response", new JSONObject(message).put("op", operation).toString());
        } catch (JSONException e) {
            return "";
        }
    }

    public static String buildMotpRequest(String userName, String userData, String publicKey, String systemId) {
        try {
            return new JSONObject().put("USERNAME", userName).put("USERDATA", userData)
                    .put("PUBLICKEY", publicKey).put("SYSTEMID", systemId).toString();
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Returns the server's reply ({"RESULT":..,"MOTPINFO":..,"SKEY":..}), or "".
     */
    public static String sendMotpRequest(String serverInfo, String message) {
        return post(serverInfo + "/motp", message);
    }

    /**
     * POSTs JSON on a worker thread (network is not allowed on the main thread) and waits for the
     * body; "" on any failure.
     */
    private static String post(final String url, final String body) {
        // The lambda is a Callable, so IOExceptions thrown inside it come back wrapped by task.get
        // instead of escaping here.
        FutureTask<String> task = new FutureTask<>(() -> {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                // Both limits are 10 000 ms, bounding how long the connect and each read may stall
                // before the task fails and post returns "".
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(10000);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
                // For an HTTP error status getInputStream throws, so a refused request returns ""
                // here, not the server's error body.
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream reply = new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // Reads until read returns -1 at the end of the stream; the buffer is never
                    // empty, so a count of 0 does not occur here.
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        reply.write(buffer, 0, n);
                    }
                    return reply.toString("UTF-8");
                }
            } finally {
                connection.disconnect();
            }
        });
        // The worker thread only moves the network work off the calling thread; task.get still
        // blocks the caller until the body arrives or a timeout ends the task.
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            // Interruption and every exception from the worker end up here.
            return "";
        }
    }
}
