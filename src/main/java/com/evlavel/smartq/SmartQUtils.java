/*
 * Static helpers shared by the app's screens and services, almost all of which reach the system
 * through the one stored Context in appContext, so setAppContext has to run before them. Settings
 * live in a private SharedPreferences file named "settings", and most getters and setters here
 * just wrap one AppConfig key each. Server calls go out through Volley as form-encoded POSTs whose
 * single "data" field holds a JSON string. Firebase messages flow from handleRemoteMessage into
 * showNotification. Biometric requests flow from handleBiometric through the FIDO helper into
 * returnSuccess or returnFailure, which write the outcome into the request map and hand it back to
 * the main activity's web page. Two static registries route URLs by substring and intents by host.
 */
package com.evlavel.smartq;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.biometric.BiometricPrompt;
import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.RemoteMessage;
import com.evlavel.smartq.service.DownloadService;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import app.config.AppConfig;
import app.config.ResultCode;

import fidoclient.FidoHelper;

import handler.IntentHandler;
import handler.UrlHandler;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Executor;

import kr.ac.dit.smartcampus.R;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public abstract class SmartQUtils {
    /**
     * Process-wide registry keyed by a URI host. dispatchIntent compares the host with each key
     * exactly, and registerIntentHandler replaces any handler already stored under the same name.
     */
    static HashMap<String, IntentHandler> intentHandlers = new HashMap<String, IntentHandler>();
    /**
     * Process-wide registry keyed by a piece of URL text that is matched with contains(). HashMap
     * iteration order is not fixed, so when two keys both occur in one URL, which handler
     * shouldOverrideUrl picks is not determined.
     */
    static HashMap<String, UrlHandler> urlHandlers = new HashMap<String, UrlHandler>();
    /**
     * Null until setAppContext runs. The methods that read it, for prefs, toasts, system services
     * and Volley queues, throw NullPointerException before then.
     */
    public static Context appContext;
    /**
     * Holds the dialog last shown by showAlertAndFinish, so a new alert can dismiss the old one
     * instead of stacking on top of it.
     */
    private static AlertDialog alertDialog;

    /**
     * "Y" once showNotification has run, since it stores that flag. "N" is the default when
     * nothing has been stored yet.
     */
    public static String getNotifyFlag() {
        return getStringPref(AppConfig.newPushKey, "N");
    }

    /**
     * The context must be an Activity: the casts below throw ClassCastException otherwise. The
     * dialog cannot be cancelled by back or an outside touch, so OK is the only way out, and it
     * also finishes the activity.
     */
    public static void showAlertAndFinish(final Context context, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("알림").setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                ((Activity) context).finish();
                            }
                        });

        // When the activity is already finishing, no dialog is built or shown, and nothing here
        // finishes the activity.
        if (!((Activity) context).isFinishing()) {

            // Closes a still-visible earlier alert before replacing the reference, so at most one
            // of these dialogs is on screen.
            if (alertDialog != null && alertDialog.isShowing()) {
                alertDialog.dismiss();
            }

            alertDialog = builder.create();
            alertDialog.show();
        }

    }

    /**
     * 0 means no icon has been stored with setPushIcon. showNotification then falls back to the
     * launcher background drawable.
     */
    public static int getPushIcon() {
        return getIntPref(appContext, AppConfig.pushIconKey, 0);
    }

    /**
     * When getNotification() is non-null its title and body become the title and message.
     * Otherwise a non-empty getData() map supplies the fields.
     */
    public static void handleRemoteMessage(RemoteMessage remoteMessage) {

        // The title and body come from the notification part, but the image and click_action are
        // still read from the data map.
        if (remoteMessage.getNotification() != null) {
            showNotification(remoteMessage.getNotification().getTitle(), remoteMessage.getNotification().getBody(), remoteMessage.getData().get("image"), remoteMessage.getData().get("click_action"));
        } else if (remoteMessage.getData() != null) {

            // Data-only message: fall back to notiTitle/notiMsg when title and message are absent
            if (remoteMessage.getData().size() > 0) {

                String title = remoteMessage.getData().get("title");
                String message = remoteMessage.getData().get("message");
                String imageUri = remoteMessage.getData().get("image");
                String clickAction = remoteMessage.getData().get("click_action");

                // The notiTitle/notiMsg pair is used only when both title and message are missing.
                // If just one is present, the other stays null.
                if (title == null && message == null) {
                    title = remoteMessage.getData().get("notiTitle");
                    message = remoteMessage.getData().get("notiMsg");
                }

                showNotification(title, message, imageUri, clickAction);
            }
        }
    }

    /**
     * Each query name appears once, holding the decoded first value: "?x=1&x=2&y=3" gives {x=1,
     * y=3}. Uri.getQueryParameterNames throws UnsupportedOperationException for a non-hierarchical
     * URI such as a mailto: address.
     */
    public static HashMap parseQueryParams(String url) {
        final Uri uri = Uri.parse(url);
        final HashMap retMap = new HashMap();

        for (final String key : uri.getQueryParameterNames()) {
            if (key != null) {
                final String val = uri.getQueryParameter(key);
                if (val != null) {
                    retMap.put(key, val);
                }
            }
        }

        return retMap;
    }

    /**
     * Reads the asset smartq.js and runs it inside the main WebView's current page by appending it
     * as a script element to the document head. The source is URL-encoded and then Base64-encoded,
     * so it can sit in a single-quoted JavaScript string without escaping. The page reverses this
     * with atob and decodeURIComponent.
     */
    public static void injectScript(SmartQApplication app) {
        try {
            SmartQMainActivity activity = app.mainActivity;
            InputStream is = activity.getAssets().open("smartq.js");
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            // URLEncoder writes a space as "+", and decodeURIComponent does not turn "+" back into
            // a space. Rewriting it as "%20" keeps "a b" as "a b" in the page rather than "a+b".
            String base64 = Base64.encodeToString(URLEncoder.encode(new String(buffer, "UTF-8"), "UTF-8").replace("+", "%20").getBytes(), Base64.NO_WRAP);
            String script = "javascript:(function() {var parent = document.getElementsByTagName('head').item(0);var script = document.createElement('script');script.type = 'text/javascript';script.innerHTML = decodeURIComponent(window.atob('" + base64 + "'));parent.appendChild(script)})()";
            // Any failure, such as a missing asset or no main activity, is printed and the script
            // is simply not injected.
            activity.webView.loadUrl(script);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void showToast(String msg) {
        Toast.makeText(appContext, msg, Toast.LENGTH_LONG).show();
    }

    /**
     * Same result as parseQueryParams: one decoded first value per name. replaceQueryParam builds
     * on this map.
     */
    public static HashMap extractQueryParams(String url) {
        final Uri uri = Uri.parse(url);
        final HashMap retMap = new HashMap();

        for (final String key : uri.getQueryParameterNames()) {
            if (key != null) {
                final String val = uri.getQueryParameter(key);
                if (val != null) {
                    retMap.put(key, val);
                }
            }
        }

        return retMap;
    }

    /**
     * nextInt(10000) gives 0 to 9999, and %04d pads it, so 7 becomes "0007". The result is always
     * four digits.
     */
    public static String generateAuthCode() {
        Random random = new SecureRandom();
        int code = random.nextInt(10000);
        return String.format("%04d", code);
    }

    /**
     * Posts {mode:"GetAuth", head:{device and app fields}, body:{seq}} as the form field "data" to
     * pushApiUrl + "/get/authcode". The listener receives the raw response text. A new
     * RequestQueue is made on each call.
     */
    public static void requestAuthCode(String phoneNum, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        RequestQueue queue = Volley.newRequestQueue(appContext);

        final String url = AppConfig.pushApiUrl + "/get/authcode";

        final Map<String, String> params = new HashMap<>();

        JSONObject json = new JSONObject();
        JSONObject json_head = new JSONObject();
        JSONObject json_body = new JSONObject();

        try {
            // Null when READ_PHONE_STATE is not granted. JSONObject.put with a null value removes
            // the key, so "Deviceid" is then left out of the head.
            String device_id = getDeviceId();
            String model_name = Build.MODEL;
            String sapp_ver = getAppVersion();
            String os_name = "Android " + Build.VERSION.RELEASE;
            String package_name = getAppPackageName();
            json_head.put("Deviceid", device_id);
            json_head.put("AppVersion", sapp_ver);
            json_head.put("Model", model_name);
            json_head.put("Mtype", 2);
            json_head.put("Os", os_name);
            json_head.put("Ostype", 2);
            json_head.put("PackageName", package_name);
            json_head.put("PhoneNum", phoneNum);
            json_body.put("seq", "11111");
            json.put("mode", "GetAuth");
            json.put("head", json_head);
            json.put("body", json_body);
            // If building the JSON throws, params stays empty and the request is still sent, with
            // no data field.
            params.put("data", json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }


        // Volley builds a POST body from getParams, encoding each entry as form data in the
        // declared content type. The getBody override only delegates to that default.
        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map<String, String> getParams() {
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return super.getBody();
            }
        };

        // 90-second timeout, 0 retries and a backoff multiplier of 1.0: one attempt per call.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                90000,
                0,
                1.0F));

        jsonObjReq.setShouldCache(false);
        queue.add(jsonObjReq);
    }

    /**
     * Returns null unless the supplicant state is COMPLETED, meaning association and
     * authentication are finished.
     */
    public static String getWifiSsid() {
        WifiManager wm = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo wInfo = wm.getConnectionInfo();
        String wifiSSID = null;

        if (wInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            wifiSSID = wInfo.getSSID();
        }

        if (wifiSSID != null) {
            // The system reports a UTF-8 SSID wrapped in double quotes. Stripping them turns
            // "\"Campus\"" into Campus, which is the form connectWifi compares against.
            wifiSSID = wifiSSID.replace("\"", "");
        }

        return wifiSSID;
    }

    /**
     * Reads the value setHomeUrl stores under the same key. A built-in default is used while
     * nothing is stored.
     */
    public static String getHomepageUrl() {
        return getStringPref(AppConfig.serverUrlKey, "http://www.vendor.example");
    }

    /**
     * The value setSavedKeyValue stores. An empty default is returned while unset.
     */
    public static String getSavedKeyValue() {
        return getStringPref(AppConfig.sessionIdKey, "");
    }

    /**
     * The value setAppVersion stores, or "0.0.0". It is sent as AppVersion in the auth-code
     * requests.
     */
    public static String getAppVersion() {
        return getStringPref(AppConfig.versionKey, "0.0.0");
    }

    /**
     * appContext need not be an Activity, and starting an activity from a non-activity context
     * requires FLAG_ACTIVITY_NEW_TASK. When no app can handle the URL, the exception is swallowed
     * and nothing opens.
     */
    public static void openUrlInBrowser(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(intent);
        } catch (ActivityNotFoundException ex) {

        }
    }

    /**
     * Runs the biometric action named in application.pendingRequestParams. Checks come in order:
     * action present, a last user id stored, that user found in UserStore, the device able to
     * authenticate, and for goBiometric or deregistBiometric an existing isFIDO mark. The first
     * failed check reports through returnFailure or handleBiometricError and returns before any
     * prompt. registBiometric skips the isFIDO check.
     */
    public static void handleBiometric(final SmartQApplication application) {
        final SmartQMainActivity activity = application.mainActivity;
        final HashMap params = application.pendingRequestParams;

        // new Handler() binds to the calling thread's Looper. This method therefore has to run on
        // a thread with one, normally the main thread, and the prompt callbacks are posted back
        // there.
        final Handler handler = new Handler();
        final Executor executor = new Executor() {
            @Override
            public void execute(Runnable command) {
                handler.post(command);
            }
        };

        final String action = (String) params.get("action");
        if (action == null) {
            returnFailure(params, ResultCode.NO_PARAM, application);
            return;
        }

        String userId = getStringPref(AppConfig.lastUserIdKey, null);

        if (userId == null) {
            returnFailure(params, ResultCode.NOT_EXIST_USER, application);
            return;
        }

        final UserStore.SmartQUser user = UserStore.findByUserId(userId);

        if (user == null) {
            returnFailure(params, ResultCode.NOT_EXIST_USER, application);
            return;
        }

        // The BiometricManager codes for no hardware, hardware unavailable and none enrolled share
        // values with the BiometricPrompt constants that handleBiometricError tests. They
        // therefore map to NOT_SUPPORT, NOT_SUPPORT and NOT_REGIST_BIO.
        final int result = androidx.biometric.BiometricManager.from(appContext).canAuthenticate();

        if (result != androidx.biometric.BiometricManager.BIOMETRIC_SUCCESS) {
            handleBiometricError(params, result, application);
            return;
        }

        // isFIDO is written as "Y" only by a successful registBiometric below and removed by
        // deregistBiometric. Until registration, this gate turns back goBiometric and
        // deregistBiometric.
        if ((action.equals("goBiometric") || action.equals("deregistBiometric")) && UserStore.getValue(user.rowId, "isFIDO") == null) {
            returnFailure(params, ResultCode.NOT_REGIST_BIO, application);
            return;
        }

        // Without device-credential fallback, PromptInfo.Builder.build() requires negative button
        // text, which also yields ERROR_NEGATIVE_BUTTON when pressed. handleBiometricError maps
        // that to CANCEL.
        final BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle(appContext.getString(R.string.biometric_authentication))
                .setNegativeButtonText(appContext.getString(R.string.cancel))
                .build();

        BiometricPrompt bioMet;
        bioMet = new BiometricPrompt(activity, executor, new BiometricPrompt.AuthenticationCallback() {

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                SmartQApplication.resumeFlag = false;
                handleBiometricError(params, errorCode, application);
            }

            // A finger that is not recognised leaves the prompt open for another try; the result
            // comes with success, or with an error such as a cancel or a lockout.
            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                SmartQApplication.resumeFlag = false;
                result.getCryptoObject();

                // Maps the web action to the FIDO operation name passed to FidoHelper.buildRequest
                // and to registerOrDeregisterFido.
                String fidoAction = "";

                if (action.equals("registBiometric")) {
                    fidoAction = "Reg";
                }

                if (action.equals("goBiometric")) {
                    fidoAction = "Auth";
                }

                if (action.equals("deregistBiometric")) {
                    fidoAction = "Dereg";
                }

                // DUID comes from the application's userManager. It is sent along with the user's
                // loginName in the FIDO request.
                final String DUID = application.userManager.SSGetDUID();

                String fidoActionData = FidoHelper.buildRequest(fidoAction, user.loginName, DUID);
                // The value returned by sendRequest is passed on unchanged as the last argument of
                // registerOrDeregisterFido.
                String fullUrl = FidoHelper.sendRequest(AppConfig.fidoUrl, fidoActionData);

                if (action.equals("registBiometric")) {
                    // Each branch reports success to the page first, then calls the FIDO
                    // follow-up, and only then changes the stored flags.
                    returnSuccess(params, application);

                    application.registerOrDeregisterFido("Reg", user.loginName, fullUrl);

                    // This mark is what the isFIDO check above looks for on later goBiometric and
                    // deregistBiometric requests.
                    UserStore.putValue(user.rowId, "isFIDO", "Y");
                    UserStore.putValue(user.rowId, "isFirst", "N");
                    return;
                }

                if (action.equals("goBiometric")) {
                    returnSuccess(params, application);
                    application.registerOrDeregisterFido("Auth", user.loginName, fullUrl);
                    return;
                }

                if (action.equals("deregistBiometric")) {
                    returnSuccess(params, application);
                    application.registerOrDeregisterFido("Dereg", user.loginName, fullUrl);

                    // With isFIDO gone, a later goBiometric fails with NOT_REGIST_BIO until the
                    // user registers again.
                    UserStore.removeValue(user.rowId, "isFIDO");
                    UserStore.removeValue(user.rowId, "isFirst");
                }

            }
        });

        // authenticate only shows the prompt. The outcome arrives later through the callbacks on
        // the executor, after this method has returned.
        bioMet.authenticate(promptInfo);
        // Set once the prompt is requested. The success and error callbacks clear it again.
        SmartQApplication.resumeFlag = true;
        return;
    }

    /**
     * Wraps the URL in an ACTION_VIEW intent and routes it by host through dispatchIntent. Any
     * exception, for instance Uri.parse throwing on a null URL, is swallowed.
     */
    public static void dispatchUri(String url) {
        try {
            dispatchIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
        }
    }

    /**
     * The first key in map order whose text occurs anywhere in the full URL, query included,
     * decides, and its handler's return value is returned. When no key matches, false is returned
     * and no handler runs.
     */
    public static boolean shouldOverrideUrl(String url, WebView view, WebViewClient client) {
        for (String key : urlHandlers.keySet()) {
            if (url.contains(key)) {
                return urlHandlers.get(key).handle(url, view, client);
            }
        }

        return false;
    }

    public static String parseFileName(String src) {
        // Takes what follows filename=, with optional quotes, case-insensitive: 'attachment;
        // filename="report.pdf"' gives report.pdf. When src has no filename= at all, the regex
        // does not match and src comes back unchanged.
        return src.replaceFirst("(?i)^.*filename=\"?([^\"]+)\"?.*$", "$1");
    }

    /**
     * Everything that reads appContext, from prefs to notifications to Volley, depends on this
     * having run first.
     */
    public static void setAppContext(Context context) {
        appContext = context;
    }

    /**
     * True for a page of the portal itself, a URL under AppConfig.baseUrl. Only such a page is
     * loaded into the main screen when a link names it, or handed a link's result.
     */
    public static boolean isPortalUrl(String url) {
        // Requiring "/" after baseUrl means baseUrl + "/page" matches while baseUrl + "x" does
        // not, so a host that merely begins with the same text is excluded. baseUrl followed
        // directly by "?" also fails.
        return url != null && (url.equals(AppConfig.baseUrl) || url.startsWith(AppConfig.baseUrl + "/"));
    }

    /**
     * Tests whether the package has a launcher entry, not merely whether it is installed. An app
     * with no launchable activity gives false. The parameter is a package name.
     */
    public static boolean isPackageInstalled(String uri) {
        Intent intent = appContext.getPackageManager().getLaunchIntentForPackage(uri);
        return intent != null;
    }

    /**
     * True when no locale is stored or the stored code is "ko". Any other stored code gives false.
     */
    public static boolean isKoreanLocale() {
        String language = getStringPref(AppConfig.localeKeyName, null);
        if (language != null) {
            if (language.equals("ko")) {
                return true;
            }
            return false;
        } else {
            return true;
        }
    }

    /**
     * Unlike the string helpers, this takes its Context explicitly. It reads the same "settings"
     * file.
     */
    public static int getIntPref(Context context, String key, int defaultValue) {
        SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return pref.getInt(key, defaultValue);
    }

    /**
     * The default is returned only when the key is absent. A key stored with a non-string type
     * makes SharedPreferences.getString throw ClassCastException.
     */
    public static String getStringPref(String key, String defaultValue) {
        SharedPreferences pref = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        return pref.getString(key, defaultValue);
    }

    /**
     * Gson turns the result map into the JSON that returnSuccess and returnFailure place in the
     * smartQData query parameter.
     */
    public static String toJson(HashMap data) {
        return new Gson().toJson(data);
    }

    /**
     * Maps both BiometricPrompt error codes and canAuthenticate results to ResultCode: the cancel
     * family gives CANCEL, missing or unavailable hardware gives NOT_SUPPORT, nothing enrolled
     * gives NOT_REGIST_BIO, either lockout gives LOCK_BIO, and anything else gives UNKNOWN_ERROR.
     * Every branch reports through returnFailure.
     */
    public static void handleBiometricError(HashMap params, int errorCode, SmartQApplication application) {
        // errorCode is a BiometricPrompt / canAuthenticate error code
        if (errorCode == BiometricPrompt.ERROR_USER_CANCELED || errorCode == BiometricPrompt.ERROR_CANCELED || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON) {
            returnFailure(params, ResultCode.CANCEL, application);
        } else if (errorCode == BiometricPrompt.ERROR_HW_UNAVAILABLE || errorCode == BiometricPrompt.ERROR_HW_NOT_PRESENT) {
            returnFailure(params, ResultCode.NOT_SUPPORT, application);
        } else if (errorCode == BiometricPrompt.ERROR_NO_BIOMETRICS) {
            returnFailure(params, ResultCode.NOT_REGIST_BIO, application);
        } else if (errorCode == BiometricPrompt.ERROR_LOCKOUT || errorCode == BiometricPrompt.ERROR_LOCKOUT_PERMANENT) {
            returnFailure(params, ResultCode.LOCK_BIO, application);
        } else {
            returnFailure(params, ResultCode.UNKNOWN_ERROR, application);
        }
    }

    /**
     * Raises one system notification for a push message. It marks the new-push flag, makes sure
     * the channel exists on Android O and later, and builds a high-priority notification whose tap
     * opens the smartq-dit deep link with action=push. An optional image is attached when it can
     * be fetched.
     */
    public static void showNotification(String title, String message, String imageUri, String clickAction) {

        Log.e("test", "[FCM Title] : " + title);
        Log.e("test", "[FCM Message] : " + message);

        // 수신된 메세지가 있을경우 preference에 값을 변경
        setNotifyFlag("Y");

        NotificationManager notificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        getHostName();
        String channelId = getChannelId();
        String channelName = getChannelName();

        // A message that parses as JSON is replaced by its "msg" field, which becomes null when
        // the field is absent. Plain-text messages, and no message, are used unchanged.
        JSONObject jobj = null;
        try {
            jobj = message == null ? null : new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        if (jobj != null) {
            message = jobj.optString("msg", null);
        }

        getStringPref("autologin", null);

        // createNotificationChannel with an id that already exists does not add a second channel,
        // so the call can run for every message.
        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        String my_scheme = "smartq-dit://" + AppConfig.deepLinkHost;

        Uri myUri = Uri.parse(my_scheme + "?action=push");
        Intent notificationIntent = new Intent(Intent.ACTION_VIEW, myUri);

        // With CLEAR_TOP, if the activity that handles the deep link is already in the task, the
        // activities above it are closed and that instance receives the intent.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        notificationIntent.setData(myUri);

        // FLAG_IMMUTABLE is required for PendingIntents on Android 12 and later. FLAG_ONE_SHOT
        // lets the intent be sent only once.
        int flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;

        PendingIntent contentIntent = PendingIntent.getActivity(appContext, 0, notificationIntent, flag);

        Uri soundURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // 0 is the value getPushIcon returns when setPushIcon has never stored an icon.
        int smallIcon = getPushIcon();
        if (smallIcon == 0)
            smallIcon = R.drawable.ic_launcher_background;

        // On Android O and later, the channel's importance and settings govern sound and
        // interruption. The builder's priority and defaults take effect on older versions.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(appContext, channelId)
                .setSmallIcon(smallIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
                .setSound(soundURI)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setContentIntent(contentIntent);

        // The image is fetched synchronously on the calling thread. Any failure, from a bad URL to
        // a network error, leaves the notification as plain text.
        if (imageUri != null) {
            try {
                URL url;
                url = new URL(imageUri);
                URLConnection conn = url.openConnection();
                conn.connect();
                InputStream is = conn.getInputStream();

                BufferedInputStream bis = new BufferedInputStream(is);
                Bitmap bm = BitmapFactory.decodeStream(bis);
                bis.close();

                notificationBuilder.setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bm)).setLargeIcon(bm);
            } catch (Exception e) {
                //
            }
        }

        // The id is the current time in milliseconds cut to an int, so messages arriving at
        // different moments get separate notifications instead of replacing each other. Two
        // messages a second apart get ids 1000 apart.
        notificationManager.notify((int) System.currentTimeMillis(), notificationBuilder.build());
    }

    /**
     * Subscribes this device to an FCM topic. Success and failure are only logged.
     */
    public static void subscribeTopic(final String topic) {
        FirebaseMessaging.getInstance().subscribeToTopic(topic).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(Task<Void> task) {
                if (task.isSuccessful()) {
                    Log.e("DAY", "SUCCESS >> " + topic);
                } else {
                    Log.e("DAY", "FAIL >> " + topic);
                }
            }
        });
    }

    /**
     * Fetches the FCM token and sends a LOGIN request with an empty login id and password to
     * AppConfig.serviceUrl. Nothing is sent if the token, URL, app code or device id is null, so
     * without READ_PHONE_STATE no request goes out. Unlike loginWithToken, it does not store the
     * token and ignores the response.
     */
    public static void registerPushToken() {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("SmartQ", "getInstanceId failed", task.getException());
                }

                // Get new Instance ID token (none when the task failed)
                String token = task.isSuccessful() ? task.getResult() : null;

                final String url = AppConfig.serviceUrl;
                final String storeAppId = AppConfig.appCode;
                final String deviceId = getDeviceId();

                if (token == null || url == null || storeAppId == null || deviceId == null) return;

                final Map<String, String> params = new HashMap<>();

                JSONObject json = new JSONObject();
                try {
                    json.put("login_id", "");
                    json.put("login_password", "");
                    json.put("login_gubun", "N");
                    json.put("store_app_id", storeAppId);
                    json.put("device_id", deviceId);
                    json.put("model_name", android.os.Build.MODEL);
                    json.put("os_name", "Android " + android.os.Build.VERSION.RELEASE);
                    json.put("sapp_ver", "1.3.6");
                    json.put("pub_id", token);
                    json.put("REQ_ID", "LOGIN");
                    params.put("data", json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }

                SmartQUtils.sendRequest(url, Request.Method.POST, params, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        handleResponse(response);
                    }

                    public void handleResponse(String response) {

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
            }
        });
    }

    public static void doNothing() {

    }

    public static void registerIntentHandler(String name, IntentHandler handler) {
        intentHandlers.remove(name);
        intentHandlers.put(name, handler);
    }

    /**
     * Generic form POST: getParams supplies the fields Volley encodes into the body. With a GET
     * method Volley sends no body, so params never reach the server. Like the auth-code calls, it
     * uses a new queue, a single 90-second attempt and no cache.
     */
    public static void sendRequest(String url, int method, final Map params, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        RequestQueue queue = Volley.newRequestQueue(appContext);

        StringRequest jsonObjReq = new StringRequest(method, url, listener, errorListener) {
            @Override
            public byte[] getBody() throws AuthFailureError {
                return super.getBody();
            }

            @Override
            protected Map getParams() {
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                90000,
                0,
                1.0F));

        jsonObjReq.setShouldCache(false);
        queue.add(jsonObjReq);
    }

    /**
     * The key is matched as a substring of the URL by shouldOverrideUrl and hasUrlHandler.
     * Registering the same text again replaces the earlier handler.
     */
    public static void registerUrlHandler(String url, UrlHandler handler) {
        urlHandlers.remove(url);
        urlHandlers.put(url, handler);
    }

    /**
     * Fetches the FCM token, stores it with setFcmToken when present, and always posts the LOGIN
     * request to AppConfig.serviceUrl through the caller's listeners. A null token or device id
     * simply drops pub_id or device_id from the JSON. When serviceUrl is null, the listener is
     * called at once with a null response, so callers must accept null.
     */
    public static void loginWithToken(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(Task<String> task) {
                if (!task.isSuccessful()) {
                    Log.w("SmartQ", "getInstanceId failed", task.getException());
                }

                // Get new Instance ID token (none when the task failed)
                String token = task.isSuccessful() ? task.getResult() : null;

                if (token != null) {
                    setAppContext(appContext);
                    setFcmToken(token);
                }

                final String url = AppConfig.serviceUrl;
                final String storeAppId = AppConfig.appCode;
                final String deviceId = getDeviceId();

                final Map<String, String> params = new HashMap<>();

                JSONObject json = new JSONObject();
                try {
                    json.put("login_id", "");
                    json.put("login_password", "");
                    json.put("login_gubun", "N");
                    json.put("store_app_id", storeAppId);
                    json.put("device_id", deviceId);
                    json.put("model_name", Build.MODEL);
                    json.put("os_name", "Android " + android.os.Build.VERSION.RELEASE);
                    json.put("sapp_ver", "1.3.6");
                    json.put("pub_id", token);
                    json.put("REQ_ID", "LOGIN");
                    params.put("data", json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (url != null) {
                    sendRequest(url, Request.Method.POST, params, listener, errorListener);
                } else {
                    listener.onResponse(null);
                }
            }
        });
    }

    /**
     * Any parse error yields an empty map. Gson reads untyped JSON numbers as Double, so {"n":1}
     * gives n=1.0. For a null input Gson returns null, and this method then returns null rather
     * than an empty map.
     */
    public static HashMap fromJson(String jsonString) {
        HashMap result;

        try {
            result = new Gson().fromJson(jsonString, HashMap.class);
        } catch (Exception ex) {
            result = new HashMap();
        }

        return result;
    }


    /**
     * Writes the result fields into the caller's map in place, stores that same map on the
     * application, and returns it. With no main activity the map is only stored. A returnUrl of
     * the portal's own (isPortalUrl) is then loaded with the result as its smartQData parameter.
     */
    public static HashMap returnSuccess(HashMap userInfo, SmartQApplication application) {
        userInfo.put("isSuccess", "Y");
        userInfo.put("errorCode", ResultCode.SUCCESS.getCode());
        userInfo.put("errorMessage", ResultCode.SUCCESS.getMessage());

        // The same map object the caller passed in is stored. Later changes to it by the caller
        // also show through application.userInfoMap.
        application.userInfoMap = userInfo;

        String json = toJson(userInfo);
        SmartQMainActivity activity = application.mainActivity;

        if (activity != null) {
            activity.handleWebCallback(userInfo);

            String currentUrl = (String) userInfo.get("returnUrl");

            if (isPortalUrl(currentUrl)) {
                // Any smartQData already in the return URL is replaced, so the page always sees
                // only the latest result.
                final String nextUrl = replaceQueryParam(currentUrl, "smartQData", json);
                application.mainActivity.loadUrlOnUiThread(nextUrl);
            }
        }

        return userInfo;
    }

    /**
     * Rebuilds the URL from everything before the first '?', adds back the other parameters, and
     * appends key=val last. The kept parameters follow HashMap order and each carries only its
     * first value. Example: ".../p?a=1&smartQData=old" with val {"x":"y"} becomes
     * ".../p?a=1&smartQData=%7B%22x%22%3A%22y%22%7D".
     */
    public static String replaceQueryParam(String url, String key, String val) {
        final HashMap currentMap = extractQueryParams(url);
        currentMap.remove(key);

        final String noQueryUrl = url.split("\\?")[0];
        final Uri.Builder newBuilder = Uri.parse(noQueryUrl).buildUpon();

        HashMap.Entry entry;

        for (Iterator it = currentMap.entrySet().iterator(); it.hasNext(); ) {
            entry = (HashMap.Entry) it.next();

            System.out.println("Key: " + entry.getKey() + " & Value: " + entry.getValue());
            newBuilder.appendQueryParameter(entry.getKey().toString(), entry.getValue().toString());
        }


        newBuilder.appendQueryParameter(key, val);
        return newBuilder.build().toString();
    }

    /**
     * Mirrors returnSuccess with isSuccess "N" and the code and message of resultCode. It writes
     * into the caller's map, stores it on the application, passes it to the web callback, and
     * reloads a portal returnUrl with smartQData.
     */
    public static HashMap returnFailure(HashMap userInfo, ResultCode resultCode, SmartQApplication application) {
        final SmartQMainActivity activity = application.mainActivity;

        userInfo.put("isSuccess", "N");
        userInfo.put("errorCode", resultCode.getCode());
        userInfo.put("errorMessage", resultCode.getMessage());

        application.userInfoMap = userInfo;

        String json = toJson(userInfo);

        if (activity != null) {
            activity.handleWebCallback(userInfo);

            String currentUrl = (String) userInfo.get("returnUrl");
            if (isPortalUrl(currentUrl)) {
                final String nextUrl = replaceQueryParam(currentUrl, "smartQData", json);
                activity.loadUrlOnUiThread(nextUrl);
            }
        }

        return userInfo;
    }

    /**
     * Posts {"REQ_ID":"APP_VER","OS_TYPE":"A"} and hands the raw response text to the caller's
     * listener.
     */
    public static void requestAppVersion(Response.Listener<String> listener, Response.ErrorListener errorListener) {
        // The target URL is the value stored by setServiceUrl. It is null until that has run.
        final String url = getServiceUrl();

        final Map<String, String> params = new HashMap<>();

        JSONObject json = new JSONObject();
        try {
            json.put("REQ_ID", "APP_VER");
            json.put("OS_TYPE", "A");
            params.put("data", json.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        SmartQUtils.sendRequest(url, Request.Method.POST, params, listener, errorListener);
    }

    /**
     * Uses the same launcher lookup as isPackageInstalled. The package needs a launchable activity
     * for there to be an intent to start.
     */
    public static void launchApp(String packageName) {
        final Intent launchIntent = appContext.getPackageManager().getLaunchIntentForPackage(packageName);
        appContext.startActivity(launchIntent);
    }

    public static void dispatchIntent(Intent intent) {
        Uri data = intent.getData();
        if (data != null) {
            String host = data.getHost();
            if (host != null) {
                for (String key : intentHandlers.keySet()) {
                    if (key.equals(host)) {
                        intentHandlers.get(key).handle(intent);
                    }
                }
            }
        }
    }

    /**
     * commit() writes to disk synchronously and blocks until done, so the value is stored by the
     * time this returns. putStringPref and removePref behave the same way.
     */
    public static void putIntPref(Context context, String key, int value) {
        SharedPreferences pref = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Same envelope and request settings as requestAuthCode, but with mode "AuthCheck", body
     * {auth_code}, and the /check/authcode path.
     */
    public static void checkAuthCode(String phoneNum, String authCode, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        RequestQueue queue = Volley.newRequestQueue(appContext);

        final String url = AppConfig.pushApiUrl + "/check/authcode";

        final Map<String, String> params = new HashMap<>();

        JSONObject json = new JSONObject();
        JSONObject json_head = new JSONObject();
        JSONObject json_body = new JSONObject();

        try {
            String device_id = getDeviceId();
            String model_name = Build.MODEL;
            String sapp_ver = getAppVersion();
            String os_name = "Android " + android.os.Build.VERSION.RELEASE;
            String package_name = getAppPackageName();

            json_head.put("AppVersion", sapp_ver);
            json_head.put("Deviceid", device_id);
            json_head.put("Model", model_name);
            json_head.put("Mtype", 2);
            json_head.put("Os", os_name);
            json_head.put("Ostype", 2);
            json_head.put("PackageName", package_name);
            json_head.put("PhoneNum", phoneNum);
            json_body.put("auth_code", authCode);
            json.put("mode", "AuthCheck");
            json.put("head", json_head);
            json.put("body", json_body);
            params.put("data", json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }

        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            protected Map getParams() {
                return params;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=UTF-8";
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                return super.getBody();
            }
        };

        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(
                90000,
                0,
                1.0F));

        jsonObjReq.setShouldCache(false);
        queue.add(jsonObjReq);
    }

    /**
     * A null value is treated by SharedPreferences as a removal, so the getter then returns its
     * default.
     */
    public static void putStringPref(String key, String value) {
        SharedPreferences pref = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Unlike shouldOverrideUrl, the query is cut off before matching. With key "pay",
     * ".../page?next=pay" gives false here, while shouldOverrideUrl would still call that handler.
     */
    public static boolean hasUrlHandler(String url) {
        Iterator keys = urlHandlers.keySet().iterator();
        String[] urlParts = url.split("\\?");
        if (urlParts.length > 0) {
            url = urlParts[0];
        }

        while (keys.hasNext()) {
            String key = (String) keys.next();
            if (url.contains(key)) return true;
        }

        return false;
    }

    /**
     * Reports a push message id with REQ_ID "PUSH_STA" to the URL stored by setServiceUrl. The
     * response and any error are ignored, and a JSON failure means no request is sent.
     */
    public static void sendPushStatus(String messageId) {
        final String url = getServiceUrl();
        final Map<String, String> params = new HashMap<>();

        JSONObject json = new JSONObject();
        try {
            json.put("REQ_ID", "PUSH_STA");

            json.put("message_id", messageId);
            params.put("data", json.toString());
            SmartQUtils.sendRequest(url, Request.Method.POST, params, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    handleResponse(response);
                }

                public void handleResponse(String response) {

                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports whether the Wi-Fi radio is on, not whether a network is connected.
     */
    public static boolean isWifiEnabled() {
        WifiManager wifiMgr = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        return wifiMgr.isWifiEnabled();
    }

    public static void setApiKey(String apiKey) {
        putStringPref(AppConfig.apiKeyName, apiKey);
    }

    /**
     * Clears the WebView's cache, including files on disk, its back history and its saved form
     * data. CookieManager is process-wide, so the cookies of every WebView in the app are removed.
     * removeAllCookies runs asynchronously and reports a Boolean to the callback. flush writes the
     * cookie store to disk.
     */
    public static void clearWebData(WebView view) {
        view.clearCache(true);
        view.clearHistory();
        view.clearFormData();
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookies(new ValueCallback() {
            @Override
            public void onReceiveValue(Object value) {
                Log.d("onReceiveValue", value.toString());
            }
        });
        cookieManager.flush();
    }

    /**
     * Sends the badge-count broadcast with this app's package and launcher class. Only launchers
     * that listen for that action react. Nothing is sent when no launcher activity is found.
     */
    public static void updateBadgeCount(int count) {
        String launcherClassName = getLauncherActivity(appContext);
        if (launcherClassName == null) {
            return;
        }

        Intent intent = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        intent.putExtra("badge_count", count);
        intent.putExtra("badge_count_package_name", appContext.getPackageName());
        intent.putExtra("badge_count_class_name", launcherClassName);
        appContext.sendBroadcast(intent);
    }

    /**
     * Adds a WPA network, drops the current connection, enables the new network with all others
     * disabled, and then polls for the connection. WifiConfiguration expects quoted ASCII values,
     * so Campus is stored as "\"Campus\"". addNetwork returns -1 when the network cannot be added,
     * in which case the timer runs out and reports NO_PARAM.
     */
    public static void connectWifi(final HashMap params, final SmartQApplication application, final String ssid, final String password) {
        WifiConfiguration wifiConfig = new WifiConfiguration();
        wifiConfig.SSID = String.format("\"%s\"", ssid);
        wifiConfig.preSharedKey = String.format("\"%s\"", password);

        final SmartQMainActivity activity = application.mainActivity;
        WifiManager wifiManager = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        int netId = wifiManager.addNetwork(wifiConfig);
        wifiManager.disconnect();
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();

        // Runs for 10 seconds and checks once a second. The first match cancels the timer and
        // reports success. When time runs out the result is NO_PARAM.
        new CountDownTimer(10000, 1000) {
            public void onTick(long millisUntilFinished) {
                String currentSsid = getWifiSsid();
                // getWifiSsid strips the quotes, so comparing with the plain ssid argument is
                // correct. CountDownTimer uses a Handler, so it must be started on a thread with a
                // Looper, and the ticks run there.
                if (currentSsid != null && currentSsid.equals(ssid)) {
                    this.cancel();
                    returnSuccess(params, application);
                }
            }

            public void onFinish() {
                returnFailure(params, ResultCode.NO_PARAM, application);
            }
        }.start();
    }

    /**
     * Read back by getChannelId. A new id makes the next notification create and post to a
     * separate channel.
     */
    public static void setChannelId(String channelId) {
        putStringPref(AppConfig.channelIdKey, channelId);
    }

    public static void removePref(String key) {
        SharedPreferences pref = appContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(key);
        editor.commit();
    }

    public static void setChannelName(String channelName) {
        putStringPref(AppConfig.channelNameKey, channelName);
    }

    /**
     * Asks for the storage or media permissions that suit the API level and, once they are
     * granted, starts DownloadService. Above S_V2 (API 33 and up) it asks for
     * mediaPermissionsNoStorage, above Q (30 to 32) mediaPermissions, and otherwise
     * storagePermissions.
     */
    public static void downloadFile(String rawCookies, final String url, final String fileName) {
        // Every ';' is removed, so "a=1; b=2" is passed on as "a=1 b=2".
        final String cookie = rawCookies.replace(";", "");
        final String[] storagePermission = AppConfig.storagePermissions;

        String[] targetPermission = storagePermission;

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S_V2) {
            targetPermission = AppConfig.mediaPermissionsNoStorage;
        } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            targetPermission = AppConfig.mediaPermissions;
        } else {
            targetPermission = storagePermission;
        }

        TedPermission.create()
                .setPermissionListener(new PermissionListener() {
                    @Override
                    public void onPermissionGranted() {
                        // On O and later, startForegroundService obliges the started service to
                        // call startForeground shortly after it starts.
                        Intent downloadIntent = DownloadService.newIntent(appContext, cookie, url, fileName);

                        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                            appContext.startForegroundService(downloadIntent);
                        } else {
                            appContext.startService(downloadIntent);
                        }
                    }

                    @Override
                    public void onPermissionDenied(List<String> deniedPermissions) {
                        System.exit(0);
                    }
                })
                .setPermissions(targetPermission)
                .check();
    }

    public static void setDomain(String domain) {
        putStringPref(AppConfig.domainKey, domain);
    }

    /**
     * Reads the key that setApiKey writes. It is null when unset.
     */
    public static String getApiKey() {
        return getStringPref(AppConfig.apiKeyName, null);
    }

    public static void setExitUrl(String exitUrl) {
        putStringPref(AppConfig.exitUrlKey, exitUrl);
    }

    /**
     * Falls back to "smartq" when no id is stored. showNotification creates and uses the channel
     * under this id.
     */
    public static String getChannelId() {
        return getStringPref(AppConfig.channelIdKey, "smartq");
    }

    /**
     * Stored under fcmServerKey and read by getServiceUrl for requestAppVersion and
     * sendPushStatus. registerPushToken and loginWithToken use AppConfig.serviceUrl instead.
     */
    public static void setServiceUrl(String serviceUrl) {
        putStringPref(AppConfig.fcmServerKey, serviceUrl);
    }

    public static String getChannelName() {
        return getStringPref(AppConfig.channelNameKey, "smartq");
    }

    /**
     * loginWithToken stores each token it gets here. getFcmToken returns an empty default until
     * then.
     */
    public static void setFcmToken(String token) {
        putStringPref(AppConfig.fcmTokenKey, token);
    }

    /**
     * Strips all double quotes, splits the cookie header on ';', and for each item that contains
     * name returns the rest after "name=", trimmed. When several items match, the last one wins.
     * "a=1; sid=\"xyz\"" with name sid gives xyz. No cookies for the URL make getCookie return
     * null, and the caught exception leaves the result null.
     */
    public static String getCookieValue(String url, String name) {
        String value = null;
        try {
            // Cookie 문자열을 Cookie Manager로 부터 받아온다.
            final CookieManager cookieManager = android.webkit.CookieManager.getInstance();
            final String cookie = cookieManager.getCookie(url).replace("\"", "");

            final String[] items = cookie.split(";");
            for (String item : items) {
                if (item.contains(name)) {
                    value = item.replace(name + "=", "").trim();
                }
            }
        } catch (Exception ex) {
            //
        }

        return value;
    }

    public static void setHostName(String hostName) {
        putStringPref(AppConfig.hostKey, hostName);
    }

    /**
     * Null without READ_PHONE_STATE, even on Android Q and later where the value does not use
     * telephony. Below Q, a UUID is built from the hash codes of the telephony device id, the SIM
     * serial and ANDROID_ID. Each is prefixed with "" so a null turns into the text "null" before
     * hashing. The same inputs always give the same UUID.
     */
    public static String getDeviceId() {
        if (androidx.core.content.ContextCompat.checkSelfPermission(appContext, Manifest.permission.READ_PHONE_STATE)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        } else {
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
            } else {
                final TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
                final String tmDevice, tmSerial, androidId;
                tmDevice = "" + tm.getDeviceId();
                tmSerial = "" + tm.getSimSerialNumber();
                androidId = "" + android.provider.Settings.Secure.getString(appContext.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
                UUID deviceUuid = new UUID(androidId.hashCode(), ((long) tmDevice.hashCode() << 32) | tmSerial.hashCode());
                return deviceUuid.toString();
            }
        }
    }

    public static void setLoginUrl(String loginUrl) {
        putStringPref(AppConfig.loginUrlKey, loginUrl);
    }

    /**
     * Null until setServiceUrl has stored a value.
     */
    public static String getServiceUrl() {
        return getStringPref(AppConfig.fcmServerKey, null);
    }

    public static void setMainDefaultUrl(String mainDefaultUrl) {
        putStringPref(AppConfig.mainDefaultKey, mainDefaultUrl);
    }

    public static String getFcmToken() {
        return getStringPref(AppConfig.fcmTokenKey, "");
    }

    public static void setNotifyFlag(String flag) {
        putStringPref(AppConfig.newPushKey, flag);
    }

    /**
     * Builds the "android:apk-key-hash:" string from the SHA-1 of the first signing certificate.
     * The 20-byte digest becomes 27 Base64 characters without padding. packageInfo must have been
     * fetched with signatures. Otherwise the array is null, the exception is caught, and null is
     * returned.
     */
    public static String getKeyHash(PackageInfo packageInfo) {
        try {
            InputStream is = new ByteArrayInputStream(packageInfo.signatures[0].toByteArray());
            CertificateFactory cf = CertificateFactory.getInstance("X509");
            Certificate cert = cf.generateCertificate(is);
            MessageDigest md = MessageDigest.getInstance("SHA1");
            byte[] digest = md.digest(cert.getEncoded());
            return "android:apk-key-hash:" + Base64.encodeToString(digest, Base64.NO_PADDING | Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stores a drawable resource id. Storing 0 makes showNotification fall back to the default
     * icon again.
     */
    public static void setPushIcon(int pushIcon) {
        putIntPref(appContext, AppConfig.pushIconKey, pushIcon);
    }

    public static String getHostName() {
        return getStringPref(AppConfig.hostKey, "host");
    }

    public static void setPushUrl(String pushUrl) {
        putStringPref(AppConfig.pushUrlKey, pushUrl);
    }

    /**
     * Writes the key that getHomepageUrl reads.
     */
    public static void setHomeUrl(String url) {
        putStringPref(AppConfig.serverUrlKey, url);
    }

    /**
     * Searches every launcher activity on the device and returns the class name of the first one
     * whose package equals this app's, ignoring case. Null means the app has no launcher entry.
     */
    public static String getLauncherActivity(Context context) {
        final PackageManager packageManager = context.getPackageManager();

        final Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
        launcherIntent.addCategory(Intent.CATEGORY_LAUNCHER);

        final List<ResolveInfo> activityInfoList = packageManager.queryIntentActivities(launcherIntent, 0);

        for (ResolveInfo info : activityInfoList) {
            if (info.activityInfo.applicationInfo.packageName.equalsIgnoreCase(context.getPackageName())) {
                return info.activityInfo.name;
            }
        }

        return null;
    }

    public static void setSavedKeyValue(String keyValue) {
        putStringPref(AppConfig.sessionIdKey, keyValue);
    }

    /**
     * Looks only at the interface named wlan0. It returns "" when that interface exposes no
     * hardware address and null when there is no wlan0 or an error occurs. Each byte is printed as
     * two uppercase hex digits joined by colons. %02X treats a byte as unsigned, so -86 prints as
     * AA.
     */
    public static String getMacAddress() {
        try {
            final List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
            for (NetworkInterface intf : interfaces) {
                if (!intf.getName().equalsIgnoreCase("wlan0")) continue;
                final byte[] mac = intf.getHardwareAddress();
                if (mac == null) return "";
                final StringBuilder buf = new StringBuilder();
                for (final byte b : mac) buf.append(String.format("%02X:", b));
                if (buf.length() > 0) buf.deleteCharAt(buf.length() - 1);
                return buf.toString();
            }
        } catch (Exception ex) { }

        return null;
    }

    public static void setLoginUserId(String userId) {
        putStringPref(AppConfig.userIdName, userId);
    }

    public static String getAppPackageName() {
        return appContext.getApplicationContext().getPackageName();
    }

    public static void setAppVersion(String version) {
        putStringPref(AppConfig.versionKey, version);
    }

    /**
     * String-only wrappers over the same "settings" file. getPref returns null for a missing key.
     */
    public abstract static class Prefs {
        public static void putPref(String key, String value) {
            SmartQUtils.putStringPref(key, value);
        }

        public static String getPref(String key) {
            return SmartQUtils.getStringPref(key, null);
        }
    }
}
