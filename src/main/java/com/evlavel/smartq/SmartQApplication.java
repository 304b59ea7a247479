/*
 * Sets up the application process: onCreate stores the static context, copies AppConfig values
 * into SmartQUtils, starts the SSUserManager and then registers one intent handler and several URL
 * handlers with SmartQUtils. The intent handler reads the action query parameter of an incoming
 * deep link and runs every matching branch. It replies to the caller through
 * SmartQUtils.returnSuccess or returnFailure with the parsed query map. The URL handlers rewrite
 * WebView navigations, adding the saved session key, device id, store id, last login choice and
 * locale before loading. Lifecycle callbacks keep mainActivity pointing at the last created main
 * activity, which many branches call into, and registerOrDeregisterFido drives PIN-based FIDO
 * operations through userManager.
 */
package com.evlavel.smartq;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.biometric.BiometricManager;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.Scope;
import com.teltevio.stonepass.libstonepass_sdk.SSUserManager;

import app.config.AppConfig;
import app.config.ResultCode;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.normal.TedPermission;

import fidoclient.FidoHelper;

import security.SecretHelper;

import handler.IntentHandler;
import handler.UrlHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;

import kr.ac.dit.smartcampus.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application subclass with one instance for the life of the process; its public static fields let
 * other code read the context and flags without holding this object, and everything registered in
 * onCreate stays registered until the process ends.
 */
public class SmartQApplication extends Application {
    public static boolean initFlag = false;
    public static boolean resumeFlag = false;
    /**
     * Set to true when the WebView navigates to the logout URL in the base-URL handler; nothing in
     * this class sets it back to false.
     */
    public static boolean logoutPending = false;
    /**
     * Records whether the bottom navigation was last hidden or shown through the hideBottomMenu
     * and showBottomMenu deep-link actions.
     */
    public static boolean bottomMenuHidden = false;

    /**
     * Created and initialised in onCreate; registerOrDeregisterFido and its listener call into it,
     * so FIDO operations must come after onCreate.
     */
    public SSUserManager userManager;
    /**
     * Holds a 'to' query value taken from a local page until the next load of the main default
     * URL, which receives it and clears it; see the base-URL handler.
     */
    String pendingRedirectTo = null;
    /**
     * Millisecond timestamp written whenever the main activity pauses.
     */
    long lastPausedTime = 0;

    /**
     * The parsed query map of the most recent deep link that had data and an action; each such
     * request replaces it.
     */
    public HashMap pendingRequestParams = null;
    public HashMap userInfoMap = null;
    /**
     * Set to this Application as the first step of onCreate; initConfig and several handlers read
     * it, so none of them can run before that assignment.
     */
    public static Context appContext = null;
    /**
     * Assigned by the lifecycle callback when a main activity is created; many deep-link branches
     * call it directly, and only a few of them check it for null first.
     */
    public SmartQMainActivity mainActivity = null;
    public String pendingToken = null;
    public String defaultUserAgent = null;


    /**
     * Starts a FIDO operation of the given type through userManager with a PIN key. For 'Reg' a
     * fresh auth code is generated, encrypted and stored for the current user; any other type
     * decrypts the key stored for the last logged-in user. The result arrives asynchronously in
     * the listener built here, which posts registration responses to AppConfig.fidoUrl or
     * continues a deregistration. A non-Reg call returns without doing anything when there is no
     * last user id or no matching user.
     */
    public void registerOrDeregisterFido(final String type, final String userId, final String payload) {
        SSUserManager.SSFidoListener fidoListener = new SSUserManager.SSFidoListener() {
            // Failures are only logged; no message reaches the user and no retry is made.
            @Override
            public void authenticationFailed(int errorCode, String message) {
                Log.e("DAY", message);
            }

            // Runs once the SDK finishes. For registration or authentication, message is forwarded
            // to the server as a response; for deregistration it is parsed as a JSON status
            // object.
            @Override
            public void authenticationSucceeded(String message) {

                // The comparison here ignores case, while the key selection below compares with
                // 'Reg' exactly, so a type such as 'reg' takes the stored-key path there.
                if (!type.equalsIgnoreCase("Dereg")) {

                    // Sends the SDK message to the FIDO server and reads statusCode from the JSON
                    // reply; 1200 is logged as success, any other code is logged with its value,
                    // and unparsable replies are logged as errors.
                    String sendValue = FidoHelper.sendResponse(AppConfig.fidoUrl, type, message);

                    try {
                        JSONObject jsonObject = new JSONObject(sendValue);
                        int resultCode = jsonObject.getInt("statusCode");
                        if (resultCode == 1200) {
                            Log.e("DAY", "Success!");
                        } else {
                            Log.e("DAY", "ERROR" + resultCode);
                        }
                    } catch (JSONException e) {
                        e.getStackTrace();
                        Log.e("DAY", "ERROR" + e);
                    }
                } else {

                    // For deregistration the SDK message itself is parsed; only statusCodes 99,
                    // 200 and 0 lead to any action, and other codes are dropped silently.
                    try {
                        JSONObject jsonObject = new JSONObject(message);
                        int resultCode = jsonObject.getInt("statusCode");
                        // On 99 a Dereg request built from the user id and the device DUID is sent
                        // to the server. A non-empty reply is fed back into this method as the new
                        // payload, so the operation runs again with it; an empty reply shows a
                        // message through FidoHelper naming the type and code.
                        if (resultCode == 99) {

                            String duid = userManager.SSGetDUID();
                            String value = FidoHelper.buildRequest("Dereg", userId, duid);
                            String sendValue = FidoHelper.sendRequest(AppConfig.fidoUrl, value);

                            if (!sendValue.isEmpty()) {
                                registerOrDeregisterFido("Dereg", userId, sendValue);
                            } else {
                                FidoHelper.showMessage(SmartQApplication.this.getApplicationContext(), type + " Fail[" + String.valueOf(resultCode) + "] Already Deregist");
                            }

                        } else if (resultCode == 200) {
                            FidoHelper.showMessage(SmartQApplication.this.getApplicationContext(), type + " Fail[" + String.valueOf(resultCode) + "] Change");
                        } else if (resultCode == 0) {
                            Log.e("DAY", "Deregist Success!");
                        }
                    } catch (JSONException e) {
                        e.getStackTrace();
                        Log.e("DAY", "ERROR" + e);
                    }
                }
            }
        };

        String key = "";
        // Any type other than exactly 'Reg' reuses the secret saved during registration, so
        // registration must have succeeded for the last user before authentication or
        // deregistration can run.
        if(!type.equals("Reg")){
            String lastUserId = SmartQUtils.getStringPref(AppConfig.lastUserIdKey, null);
            if(lastUserId==null) return;
            UserStore.SmartQUser lastUser = UserStore.findByUserId(lastUserId);
            if(lastUser==null) return;

            // The stored value is the encrypted form written by SecretHelper.createSecret in the
            // 'Reg' branch; loadSecret turns it back into the key used at registration.
            String secret = UserStore.getValue(lastUser.rowId, AppConfig.pinCodeType);
            key = SecretHelper.loadSecret(this, secret);
        } else {
            // Registration path: UserStore.currentUser must be set, because the encrypted key is
            // stored under its rowId and later non-Reg calls find it again through the last user
            // id.
            key = SmartQUtils.generateAuthCode();

            // Encrypt the key before storing it
            String secretKey = SecretHelper.createSecret(SmartQApplication.appContext, key);

            UserStore.putValue(UserStore.currentUser.rowId, AppConfig.pinCodeType, secretKey);
        }

        // Hands the listener, activity, user, payload and key to the SDK with the PINCODE method;
        // mainActivity is passed as it is, so it should already be set when this is called.
        userManager.setFidoListener(fidoListener, this.mainActivity, userId, payload, key, "PINCODE", true);
    }


    /**
     * Logs the configured endpoints and identifiers, loads the user table, then copies AppConfig
     * values into the SmartQUtils settings that the handlers read later. It must run after
     * appContext is set, because UserStore.init receives it.
     */
    public void initConfig() {
        Log.e("INIT","PUSH_TYPE      : NONE");
        Log.e("INIT","BASE_URL       : "+AppConfig.hostName);
        Log.e("INIT","OS_NAME        : "+AppConfig.osVersion);
        Log.e("INIT","MODEL_NAME     : "+AppConfig.deviceModel);
        Log.e("INIT","SMARTQ_HOST    : "+AppConfig.deepLinkHost);
        Log.e("INIT","SMARTQ_SCHEME  : "+AppConfig.deepLinkPrefix);
        Log.e("INIT","SMARTQ_API_KEY : "+AppConfig.appCode);
        Log.e("INIT","REGIST_API     : "+AppConfig.servicePath);


        // Users are loaded here, before any handler is registered in onCreate, so deep-link
        // lookups such as findByUserId see the stored users.
        UserStore.init(appContext);
        UserStore.reloadUsers();


        // 상수 설정
        SmartQUtils.setChannelId(AppConfig.deepLinkHost);
        // Channel id, channel name and host name all take deepLinkHost, so changing that one
        // config value changes all three.
        SmartQUtils.setChannelName(AppConfig.deepLinkHost);
        SmartQUtils.setHostName(AppConfig.deepLinkHost);
        SmartQUtils.setApiKey(AppConfig.appCode);
        SmartQUtils.setHomeUrl(AppConfig.defaultUrl);
        SmartQUtils.setMainDefaultUrl(AppConfig.mainDefaultUrl);
        SmartQUtils.setLoginUrl(AppConfig.loginUrl);  // web base login url
        SmartQUtils.setPushUrl(AppConfig.pushListUrl);
        // The service URL is a plain concatenation of baseUrl and servicePath, so one of the two
        // must supply the separating slash.
        SmartQUtils.setServiceUrl(AppConfig.baseUrl + AppConfig.servicePath);
        SmartQUtils.setExitUrl(AppConfig.exitUrl);
        // The same version text is written into the webconfig URL in the app URL handler, so both
        // must change together; getVersion and getAppInfo report this value.
        SmartQUtils.setAppVersion("1.3.6");  // app build version
        SmartQUtils.setPushIcon(R.mipmap.ic_launcher);
        SmartQUtils.setDomain(AppConfig.host);
    }




    /**
     * Order matters: the static context must exist before initConfig, the SDK is created before
     * any FIDO call can arrive, and the handlers and lifecycle callbacks are registered last so
     * they see a configured SmartQUtils.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        SmartQUtils.setAppContext(this);

        initConfig();

        userManager = new SSUserManager();
        // Initialises the SDK with a JSON option string enabling HTTP connection support and the
        // EC algorithm; the second argument is passed as null.
        userManager.SSInit(this, null, "{\"SUPPORT_HTTPCONNECT\":true,\"SUPPORT_ALGORITHM\":\"EC\"}");



        // "smartq-dit://" 외부스키마 으로 인입된 호출
        final SmartQApplication app = this;
        // Deep-link handler keyed by deepLinkHost. It dispatches on the action parameter, mostly
        // by substring checks, so the order of the checks decides which branch wins. Branches
        // ending in return stop there, while the others let later checks run as well. Replies go
        // through returnSuccess or returnFailure with the params map, which may carry extra keys
        // such as json, type, SSID or macAddress.
        SmartQUtils.registerIntentHandler(AppConfig.deepLinkHost, new IntentHandler() {

            @Override public void handle(final Intent received) {
                Uri data = received.getData();
                // Links without data, without a host or without an action parameter are ignored,
                // and no failure reply is sent for them.
                if (data != null && data.getHost() != null) {

                    final String action = data.getQueryParameter("action");
                    if (action != null) {

                        final String intenturi = data.toString();
                        if (intenturi != null) {
                            // The full URI string is parsed into params, which every reply echoes
                            // back; storing it in pendingRequestParams lets code outside this
                            // handler reach the last request.
                            final HashMap params = SmartQUtils.parseQueryParams(intenturi);
                            pendingRequestParams = params;
                            String returnUrl = data.getQueryParameter("returnUrl");

                            // Replies with a json entry holding the current user map and the full
                            // user list, the same shape that setLastId returns.
                            if (action.contains("getUserList")) {
                                HashMap jsonObj = new HashMap();
                                jsonObj.put("currentSmartQUser",UserStore.getCurrentUserMap());
                                jsonObj.put("smartQuserList",UserStore.getUsers());
                                params.put("json",jsonObj);
                                SmartQUtils.returnSuccess(params,app);
                                return;
                            }
                            // Replies with the version set in initConfig and deviceType AN.
                            if (action.contains("getVersion")) {
                                HashMap jsonObj = new HashMap();
                                jsonObj.put("version",SmartQUtils.getAppVersion());
                                jsonObj.put("deviceType", "AN");
                                params.put("json",jsonObj);
                                SmartQUtils.returnSuccess(params,app);
                                return;
                            }


                            // Collects identifiers for the calling page: FCM token, API key,
                            // device id, model, OS name, app version, SDK level as a string and
                            // package name. The key names, including pakageName, form the reply
                            // that callers read, so renaming one changes what they receive.
                            if (action.contains("getAppInfo")) {
                                String fcmtoken = SmartQUtils.getFcmToken();
                                String apikey = SmartQUtils.getApiKey();

                                String deviceID = SmartQUtils.getDeviceId();

                                String version = SmartQUtils.getAppVersion();
                                String machine = Build.MODEL;
                                String OSName = "Android " + Build.VERSION.RELEASE;
                                int SDKVersion = Build.VERSION.SDK_INT;
                                String packageName = SmartQUtils.getAppPackageName();


                                HashMap jsonObj = new HashMap();
                                jsonObj.put("FCMToken",fcmtoken);
                                jsonObj.put("APIKey",apikey);
                                jsonObj.put("deviceID",deviceID);
                                jsonObj.put("modelName",machine);
                                jsonObj.put("OSName",OSName);
                                jsonObj.put("version",version);
                                jsonObj.put("deviceType", "AN");
                                jsonObj.put("SDKVersion", ""+SDKVersion);
                                jsonObj.put("pakageName",packageName);
                                params.put("json",jsonObj);
                                SmartQUtils.returnSuccess(params,app);
                                return;
                            }

                            // Stores the login type for an existing user, with the id parameter
                            // falling back to userid. A missing type or id gives NO_PARAM and an
                            // unknown user gives NOT_EXIST_USER. On success lastAuthType and
                            // lastUserId are also saved, and the base-URL handler later adds them
                            // to login pages as lgty and lgid.
                            if (action.contains("setAuth")) {
                                String auth = data.getQueryParameter("type");
                                String userid = data.getQueryParameter("id");
                                if(userid==null) userid = data.getQueryParameter("userid");

                                if(auth==null || userid==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                } else {
                                    UserStore.SmartQUser user = UserStore.findByUserId(userid);
                                    if(user==null){
                                        SmartQUtils.returnFailure(params, ResultCode.NOT_EXIST_USER, app);
                                        return;
                                    }
                                    UserStore.putValue(user.rowId, "authType", auth);
                                    SmartQUtils.putStringPref("lastAuthType", auth);
                                    SmartQUtils.putStringPref("lastUserId", userid);
                                    SmartQUtils.returnSuccess(params,app);
                                }
                                return;
                            }

                            // An unknown user and a user without a stored authType both give
                            // NO_DATA; on success the stored type is returned in params under
                            // type.
                            if (action.contains("getAuth")) {
                                String id = data.getQueryParameter("id");
                                if(id==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                } else {
                                    UserStore.SmartQUser user = UserStore.findByUserId(id);
                                    String auth = user == null ? null : UserStore.getValue(user.rowId, "authType");
                                    if(auth==null){
                                        SmartQUtils.returnFailure(params, ResultCode.NO_DATA, app);
                                    } else {
                                        params.put("type", auth);
                                        SmartQUtils.returnSuccess(params, app);
                                    }
                                }
                                return;
                            }

                            // Removes the user's authType and the lastAuthType preference but
                            // keeps lastUserId, so later login pages still get lgid but no lgty.
                            if (action.contains("deleteAuth")) {
                                String id = data.getQueryParameter("id");
                                if(id==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                } else {
                                    UserStore.SmartQUser user = UserStore.findByUserId(id);
                                    if(user==null){
                                        SmartQUtils.returnFailure(params, ResultCode.NOT_EXIST_USER, app);
                                        return;
                                    }
                                    UserStore.removeValue(user.rowId, "authType");
                                    SmartQUtils.removePref("lastAuthType");
                                    SmartQUtils.returnSuccess(params,app);
                                }
                                return;
                            }

                            // Reads the lastUserId preference and makes that user current. If the
                            // id is no longer in the store, currentUser becomes null and the reply
                            // still succeeds with a null current user.
                            if (action.contains("setLastId")) {
                                String lastId = SmartQUtils.getStringPref("lastUserId",null);
                                if(lastId==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_DATA, app);
                                } else {
                                    UserStore.currentUser = UserStore.findByUserId(lastId);
                                    HashMap jsonObj = new HashMap();
                                    jsonObj.put("currentSmartQUser", UserStore.getCurrentUserMap());
                                    jsonObj.put("smartQuserList", UserStore.getUsers());
                                    params.put("json", jsonObj);
                                    SmartQUtils.returnSuccess(params,app);
                                }
                                return;
                            }


                            // Reports whether the package named in id is installed: NO_PARAM
                            // without id, NOT_FOUND when absent, success otherwise.
                            if (action.contains("checkApp")) {      // only android
                                String scheme = data.getQueryParameter("id");
                                Boolean isInstalled = false;

                                if(scheme==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                } else {
                                    isInstalled = SmartQUtils.isPackageInstalled(scheme);
                                    if(!isInstalled){
                                        SmartQUtils.returnFailure(params, ResultCode.NOT_FOUND, app);
                                    } else {
                                        SmartQUtils.returnSuccess(params, app);
                                    }
                                }
                                return;
                            }


                            if (action.contains("runapp")) {        // only android
                                String scheme = data.getQueryParameter("pakagename");
                                if (scheme == null) {
                                    scheme = data.getQueryParameter("scheme");
                                }

                                String fallbackUrl = data.getQueryParameter("url");
                                if( scheme != null) {
                                    String uri = "smartq-dit://dit?action=runApp&id=" + scheme;
                                    if(fallbackUrl != null){
                                        uri += "&fallbackUrl="+ Uri.encode(fallbackUrl);
                                    }
                                    SmartQUtils.dispatchUri(uri);
                                } else {
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                }
                                return;
                            }



                            // Launches an installed package and replies success. When it is not
                            // installed, the fallbackUrl, if any, is opened in another app, and
                            // NOT_FOUND is replied either way, so the reply does not tell whether
                            // the fallback was opened.
                            if (action.contains("runApp")) {
                                // id: package name
                                String scheme = data.getQueryParameter("id");
                                Log.e("runApp", String.valueOf(scheme));
                                String fallbackUrl = data.getQueryParameter("fallbackUrl");
                                Log.e("runApp", String.valueOf(fallbackUrl));
                                Boolean isInstalled = false;

                                if(scheme==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                } else {
                                    isInstalled = SmartQUtils.isPackageInstalled(scheme);

                                    if(isInstalled){
                                        SmartQUtils.launchApp(scheme);
                                        SmartQUtils.returnSuccess(params, app);
                                    } else {
                                        // not installed: open the fallback url if given
                                        if(fallbackUrl != null){
                                            Intent intents = new Intent(Intent.ACTION_VIEW);
                                            intents.setData(Uri.parse(fallbackUrl));
                                            // Starting an activity from the Application context
                                            // needs FLAG_ACTIVITY_NEW_TASK because there is no
                                            // calling task to join; every startActivity call in
                                            // this class sets it.
                                            intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            startActivity(intents);
                                        }

                                        SmartQUtils.returnFailure(params, ResultCode.NOT_FOUND, app);
                                    }
                                }
                                return;
                            }

                            // ========================== 생체 인증 호출 ===============================
                            if (action.equals("deregistBiometric")) {
                                // The three biometric actions here are compared exactly and do not
                                // return, so the checks after them still run.
                                SmartQUtils.handleBiometric(app);
                            }

                            if (action.equals("registBiometric")) {
                                SmartQUtils.handleBiometric(app);
                            }

                            // The else belongs only to this goBiometric check, so the
                            // checkBiometric and stateBiometric tests inside it run for every
                            // action except goBiometric, including deregistBiometric and
                            // registBiometric, which simply match neither.
                            if (action.equals("goBiometric")) {
                                SmartQUtils.handleBiometric(app);
                            }

                            else {
                                if (action.equals("checkBiometric")) {
                                    // Any result other than BIOMETRIC_SUCCESS is passed to
                                    // handleBiometricError together with params, which sends the
                                    // failure reply for that code.
                                    int rcode = BiometricManager.from(SmartQApplication.appContext).canAuthenticate();
                                    if(rcode==BiometricManager.BIOMETRIC_SUCCESS){
                                        SmartQUtils.returnSuccess(params,app);  // 0, SUCCESS, 가능
                                    } else {
                                        SmartQUtils.handleBiometricError(params, rcode,app);
                                        return;
                                    }
                                    return;
                                }

                                // Succeeds only when lastUserId is saved, that user exists and an
                                // isFIDO value is stored for it. The logout handling removes
                                // isFIDO unless the logout URL carries FIDO=true, after which this
                                // reports NOT_REGIST.
                                if (action.equals("stateBiometric")) {
                                    String lastUserId = SmartQUtils.getStringPref(AppConfig.lastUserIdKey, null);
                                    if(lastUserId==null){
                                        SmartQUtils.returnFailure(params, ResultCode.NOT_EXIST_USER, app);
                                        return;
                                    }
                                    UserStore.SmartQUser user = UserStore.findByUserId(lastUserId);
                                    if(user==null){
                                        SmartQUtils.returnFailure(params, ResultCode.NOT_EXIST_USER, app);
                                        return;
                                    }
                                    String isRegist = UserStore.getValue(user.rowId, "isFIDO");
                                    if( isRegist == null ){
                                        SmartQUtils.returnFailure(params, ResultCode.NOT_REGIST, app);
                                        return;
                                    }
                                    SmartQUtils.returnSuccess(params,app);
                                }
                            }
                            // ========================== 생체 인증 호출 ===============================

                            // QR 스캔  - permission check first
                            if (action.contains("goQR")) {
                                // API levels above Q (29) get a different permission set from
                                // AppConfig. Once permission is granted the scanner opens only if
                                // a main activity exists, and no reply is sent for either grant or
                                // denial.
                                String[] permissions = AppConfig.cameraPermissions;
                                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.Q) {
                                    permissions = AppConfig.cameraVideoPermissions;
                                }

                                TedPermission.create()
                                        .setPermissionListener(new PermissionListener() {
                                            @Override public void onPermissionGranted() {
                                                if(mainActivity!=null){
                                                    mainActivity.openQrScanner();
                                                }
                                            }
                                            @Override public void onPermissionDenied(List deniedPermissions) {
                                            }
                                        })
                                        .setRationaleMessage("QR코드 사용을 위해 카메라, SD카드 사용권한을 허용 해주세요.")
                                        .setDeniedMessage("권한 허용 하기\n [설정] > [권한] 에서 권한을 허용할 수 있습니다.")
                                        .setPermissions(permissions)
                                        .check();
                            }


                            // intro 화면
                            if (action.contains("goIntro")) {
                                // NEW_TASK together with CLEAR_TASK removes every existing
                                // activity of the task, so the intro screen starts with an empty
                                // back stack.
                                Intent i = new Intent(appContext, SmartQIntroActivity.class);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                startActivity(i);
                            }


                            // host url 화면
                            if (action.contains("goUrl")) {
                                // Only URLs accepted by isPortalUrl are loaded into the main
                                // WebView; other URLs are dropped without a reply.
                                String url = data.getQueryParameter("url");
                                if(SmartQUtils.isPortalUrl(url)){
                                    mainActivity.loadUrlOnUiThread(url);
                                }
                            }


                            // 디폴트 브라우저 화면
                            if (action.contains("goBrowser")) {
                                // Opens the URL in whichever app handles ACTION_VIEW; when no app
                                // can, ActivityNotFoundException is caught and the request ends
                                // without a reply.
                                String url = data.getQueryParameter("url");
                                if(url!=null){
                                    Intent intent = new Intent(Intent.ACTION_VIEW);
                                    intent.setData(Uri.parse(url));
                                    try {
                                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        startActivity(intent);
                                    } catch (ActivityNotFoundException ex) {
                                    }
                                }
                            }


                            // 팝업 화면
                            if (action.contains("goPopup")) {
                                // The popup receives the whole deep-link URI as its intent data,
                                // so it reads its own parameters from there.
                                Intent i = new Intent(appContext, SmartQPopupActivity.class);
                                i.setData(data);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                startActivity(i);
                            }

                            // 토큰
                            if (action.contains("getToken")) {
                                // Writes the FCM token into both the body and token parameters of
                                // returnUrl and loads the result in the main WebView; nothing
                                // happens when the URL is not a portal URL or no token is
                                // available.
                                String url = data.getQueryParameter("returnUrl");
                                String token = SmartQUtils.getFcmToken();

                                if(SmartQUtils.isPortalUrl(url) && token!=null){
                                    url=SmartQUtils.replaceQueryParam(url, "body", token);
                                    url=SmartQUtils.replaceQueryParam(url, "token", token);
                                    mainActivity.loadUrlOnUiThread(url);
                                }
                            }

                            // Asks the main activity to reload its app context; skipped silently
                            // before a main activity exists.
                            if (action.contains("updateAlarm")) {
                                if(mainActivity!=null){
                                    mainActivity.loadAppContext();
                                }
                            }


                            // Both bottom-menu actions record the new state in bottomMenuHidden
                            // and reply success at once.
                            if (action.contains("showBottomMenu")) {
                                mainActivity.showBottomNav();
                                bottomMenuHidden=false;
                                SmartQUtils.returnSuccess(params,app);
                                return;
                            }

                            if (action.contains("hideBottomMenu")) {
                                mainActivity.hideBottomNav();
                                bottomMenuHidden=true;
                                SmartQUtils.returnSuccess(params,app);
                                return;
                            }

                            // Opens the system settings screens through the main activity and
                            // replies success right away, without waiting for the user to come
                            // back.
                            if (action.contains("goAppSetting")) {
                                // app 설정 띄우기...
                                mainActivity.openAppSettings();
                                SmartQUtils.returnSuccess(params,app);
                                return;
                            }

                            if (action.contains("goNotificationSetting")) {
                                mainActivity.openNotificationSettings();
                                SmartQUtils.returnSuccess(params,app);
                                return;
                            }


                            if (action.contains("setUserForMessage")) {
                                String userid2receiveMessage = data.getQueryParameter("id");   // 사용자 계정 ..
                                if(userid2receiveMessage==null) {
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                    return;
                                }

                                String token = SmartQUtils.getStringPref(AppConfig.fcmTokenKey, null);
                                if(token==null) {
                                    SmartQUtils.returnFailure(params, ResultCode.NO_TOKEN, app);
                                    return;
                                }

                                NotificationManagerCompat notificationManagerCompat = NotificationManagerCompat.from(SmartQApplication.appContext);
                                if (!notificationManagerCompat.areNotificationsEnabled()) {
                                    SmartQUtils.returnFailure(params, ResultCode.NOT_ALLOW_PUSH, app);
                                    return;
                                }
                            }

                            if (action.contains("getMessage")) {
                                String page = data.getQueryParameter("page");
                                String count = data.getQueryParameter("count");
                                if(page==null || count==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                    return;
                                }

                                int page_no = Integer.parseInt(page);
                                int count_no = Integer.parseInt(count);
                            }

                            if (action.contains("getDetailMessage")) {
                                String messageId = data.getQueryParameter("id");     // 메세지 아이디 ..
                                String mode = data.getQueryParameter("mode");
                                if(messageId==null || mode==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                    return;
                                }
                            }

                            if (action.contains("checkMessage")) {
                                String messageId = data.getQueryParameter("id");     // 메세지 아이디 ..
                                String mode = data.getQueryParameter("mode");
                                if(messageId==null || mode==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                    return;
                                }
                            }


                            // ==============================================================================================

                            if (action.contains("setWifi")) {
                                // On Android 10 (Q) and later the system Wi-Fi panel is opened
                                // instead of connecting directly, and the branch returns without a
                                // reply; only older versions take the path below.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                    mainActivity.openWifiPanel();
                                    return;
                                }

                                // WIFI off check
                                Boolean isOn = SmartQUtils.isWifiEnabled();
                                // Before connecting, a disabled Wi-Fi radio gives NOT_SUPPORT with
                                // SSID set to 'WIFI is off', and a missing ssid or password gives
                                // NO_PARAM.
                                if(!isOn){
                                    params.put("SSID", "WIFI is off");
                                    SmartQUtils.returnFailure(params, ResultCode.NOT_SUPPORT, app);
                                    return;
                                }


                                final String ssid = data.getQueryParameter("ssid");
                                final String password = data.getQueryParameter("password");

                                if(ssid ==null || password==null) {
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                    return;
                                }


                                // Fine location permission is requested before connecting. On
                                // grant, connectWifi receives params and app so it can send the
                                // reply itself; on denial FAIL is returned with SSID 'Not
                                // connected'.
                                TedPermission.create()
                                        .setPermissionListener(new PermissionListener() {
                                            @Override public void onPermissionGranted() {
                                                SmartQUtils.connectWifi(params,app,ssid,password);
                                            }
                                            @Override public void onPermissionDenied(List deniedPermissions) {
                                                params.put("SSID", "Not connected");
                                                SmartQUtils.returnFailure(params,ResultCode.FAIL,app);
                                            }
                                        })
                                        .setRationaleMessage("네트워크 사용을 위해 ,네트워 사용권한을 허용 해주세요.")
                                        .setDeniedMessage("권한 허용 하기\n [설정] > [권한] 에서 권한을 허용할 수 있습니다.")
                                        .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                                        .check();
                                return;

                            }  // end setWifi


                            // Wi-Fi being off replies NOT_SUPPORT before any permission prompt.
                            // Otherwise the SSID is read only after fine location is granted, and
                            // a null SSID or a denial both reply FAIL with 'Not connected'.
                            if (action.contains("getWifi")) {
                                // off
                                Boolean isOn = SmartQUtils.isWifiEnabled();
                                if(!isOn){
                                    params.put("SSID", "WIFI is off");
                                    SmartQUtils.returnFailure(params, ResultCode.NOT_SUPPORT, app);
                                    return;
                                }

                                // on, 위치정보 퍼미션 처리 후 콜백...
                                TedPermission.create()
                                        .setPermissionListener(new PermissionListener() {
                                            @Override public void onPermissionGranted() {
                                                String ssid = SmartQUtils.getWifiSsid();
                                                if(ssid!=null){
                                                    params.put("SSID", ssid);
                                                    SmartQUtils.returnSuccess(params,app);
                                                    return;
                                                } else {
                                                    params.put("SSID", "Not connected");
                                                    SmartQUtils.returnFailure(params,ResultCode.FAIL,app);
                                                    return;
                                                }
                                            }
                                            @Override public void onPermissionDenied(List deniedPermissions) {
                                                params.put("SSID", "Not connected");
                                                SmartQUtils.returnFailure(params,ResultCode.FAIL,app);
                                            }
                                        })
                                        .setRationaleMessage("네트워크 사용을 위해 ,위치정보 사용권한을 허용 해주세요.")
                                        .setDeniedMessage("권한 허용 하기\n [설정] > [권한] 에서 권한을 허용할 수 있습니다.")
                                        .setPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
                                        .check();
                            }  // end getWifi



                            // Puts the address from SmartQUtils under macAddress; when none is
                            // found, the same key carries 'Not Found' with NOT_FOUND.
                            if (action.contains("getMacAddress")) {
                                String address = SmartQUtils.getMacAddress();
                                if(address!=null){
                                    params.put("macAddress", address);
                                    SmartQUtils.returnSuccess(params,app);
                                    return;
                                } else {
                                    params.put("macAddress", "Not Found");
                                    SmartQUtils.returnFailure(params, ResultCode.NOT_FOUND, app);
                                    return;
                                }
                            }




                            // ================================= GOOGLE ===========================================

                            if (action.contains("checkLoginGoogle")) {
                                // Always replies success; isSign carries the string 'true' or
                                // 'false' depending on whether a signed-in Google account is
                                // cached on the device.
                                GoogleSignInAccount gsa = GoogleSignIn.getLastSignedInAccount(appContext);
                                if (gsa != null) {
                                    params.put("isSign", "true");
                                    SmartQUtils.returnSuccess(params,app);
                                } else {
                                    params.put("isSign", "false");
                                    SmartQUtils.returnSuccess(params,app);
                                }
                                return;
                            }


                            if (action.contains("loginGoogle") || action.contains("getGoogleToken")) {
                                // Requests the calendar scope, an ID token for
                                // googleClientIdSecondary, email and profile. The sign-in screen
                                // is started from mainActivity, so its result returns to that
                                // activity's result callback under googleSignInRequestCode; no
                                // reply is sent from here.
                                String serverClientId = AppConfig.googleClientIdSecondary;
                                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestScopes(new Scope("https://www.googleapis.com/auth/calendar"))
                                        .requestIdToken(serverClientId)
                                        .requestEmail()
                                        .requestProfile()
                                        .build();

                                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(mainActivity, gso);
                                Intent signInIntent = mGoogleSignInClient.getSignInIntent();
                                mainActivity.startActivityForResult(signInIntent, AppConfig.googleSignInRequestCode);
                                return;
                            }


                            if (action.contains("logoutGoogle")) {
                                // Builds the same options as the login branch so the client has
                                // the same configuration. Success is replied right after signOut
                                // is started, without waiting for the task it returns.
                                String serverClientId = AppConfig.googleClientIdSecondary;
                                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                                        .requestScopes(new Scope("https://www.googleapis.com/auth/calendar"))
                                        .requestIdToken(serverClientId)
                                        .requestEmail()
                                        .requestProfile()
                                        .build();

                                GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(mainActivity, gso);
                                mGoogleSignInClient.signOut();
                                SmartQUtils.returnSuccess(params,app);
                                return;
                            }


                            // ================================= GOOGLE END ========================================

                            if (action.contains("getSMSCODE")) {
                                // SMS 코드 요청

                                final String phone = data.getQueryParameter("id");
                                // The phone number comes from id. The reply is sent later from the
                                // Volley callbacks, success for any response and FAIL for any
                                // error, so the handler returns before the request finishes.
                                if(phone==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                    return;
                                }


                                SmartQUtils.requestAuthCode(phone, new Response.Listener<String>() {
                                    @Override public void onResponse(String body) {
                                        SmartQUtils.returnSuccess(params,app);
                                    }
                                }, new Response.ErrorListener(){
                                    @Override public void onErrorResponse(VolleyError error) {
                                        SmartQUtils.returnFailure(params,ResultCode.FAIL,app);
                                    }
                                });
                            }

                            if (action.contains("checkSMSCODE")) {
                                // SMS 코드 확인

                                String code = data.getQueryParameter("code");
                                String phone = data.getQueryParameter("id");
                                if(phone==null || code==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                    return;
                                }

                                // Same pattern as getSMSCODE with the code parameter added; the
                                // response body is not inspected, so any response reaching the
                                // success listener gives a success reply.
                                SmartQUtils.checkAuthCode(phone, code, new Response.Listener<String>() {
                                    @Override public void onResponse(String body) {
                                        SmartQUtils.returnSuccess(params,app);
                                    }
                                }, new Response.ErrorListener(){
                                    @Override public void onErrorResponse(VolleyError error) {
                                        SmartQUtils.returnFailure(params,ResultCode.FAIL,app);
                                    }
                                });
                            }


                            // Saves the locale so the base-URL handler adds it as language on
                            // later local loads, applies it to the main activity, then clears and
                            // re-inflates the bottom menu so its titles are read again under the
                            // new locale.
                            if (action.contains("setLocale")) {
                                String locale = data.getQueryParameter("id");
                                if(locale==null){
                                    SmartQUtils.returnFailure(params, ResultCode.NO_PARAM, app);
                                    return;
                                }
                                SmartQUtils.putStringPref(AppConfig.localeKeyName,locale);

                                mainActivity.setAppLocale(locale);
                                mainActivity.bottomNav.getMenu().clear();
                                mainActivity.bottomNav.inflateMenu(R.menu.navigation);

                                SmartQUtils.returnSuccess(params,app);
                                return;
                            }




                            // These three user-agent actions use exact comparison and return
                            // without a reply.
                            if (action.equals("setAgent")) {
                                mainActivity.setDefaultUserAgent();
                                return;
                            }
                            if (action.equals("resetAgent")) {
                                mainActivity.applyUserAgent();
                                return;
                            }
                            if (action.equals("showAgent")) {
                                mainActivity.showAgentInfo();
                                return;
                            }


                            // 로그인
                            if (action.contains("login")) {
                                // Runs for any action containing login that no earlier branch
                                // caught; the Google branches return before this point. The
                                // homepage URL gets the saved session key, the device id as userid
                                // and the API key as the store id, and loads in the main WebView
                                // without a reply.
                                String url = SmartQUtils.getHomepageUrl();
                                // 1: sessionKey
                                String sessionkey = SmartQUtils.getSavedKeyValue();
                                if (sessionkey != null) {
                                    url=SmartQUtils.replaceQueryParam(url, AppConfig.sessionKeyField, sessionkey);
                                }
                                // 2: device id
                                String deviceNumber = SmartQUtils.getDeviceId();
                                if (deviceNumber != null) {
                                    url=SmartQUtils.replaceQueryParam(url, "userid", deviceNumber);
                                }
                                // 3: store id
                                String storeId = SmartQUtils.getApiKey();
                                if (storeId != null) {
                                    url=SmartQUtils.replaceQueryParam(url, AppConfig.storeIdKey, storeId);
                                }

                                mainActivity.loadUrlOnUiThread(url);
                            }



                            // push
                            if (action.contains("push")) {
                                // With a main activity the push list loads in place; without one
                                // the intro activity is started on a cleared task.
                                if(mainActivity!=null){
                                    mainActivity.loadPushListPage();
                                } else {
                                    Intent i = new Intent(appContext, SmartQIntroActivity.class);
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                    startActivity(i);
                                }
                            }

                            // 팝업 & web url
                            if (action.contains("htmlview")) {
                                Intent i = new Intent(appContext, SmartQPopupActivity.class);

                                String titles = data.getQueryParameter("file_name");
                                String value = data.getEncodedQuery();
                                // the url is everything after "&url=", taken undecoded from the raw query
                                String[] queryParts = value.split("&url=");
                                String urls = queryParts.length > 1 ? queryParts[1] : null;
                                if (urls != null) {
                                    if (titles != null) {
                                        try {
                                            urls = URLDecoder.decode(urls, "utf-8");
                                            i.putExtra("title", titles);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    } else {
                                        try {
                                            urls = URLDecoder.decode(urls, "utf-8");
                                            i.putExtra("title", urls);
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }

                                    i.putExtra("goUrl", urls);
                                }

                                // A missing popup activity only ends the request; no reply is sent
                                // in either case.
                                try {
                                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    startActivity(i);
                                } catch (ActivityNotFoundException ex) {
                                    return;
                                }
                            }


                            // 파일다운로드
                            if (action.contains("download")) {
                                // The WebView cookies for the URL are passed to downloadFile so
                                // the download carries the same session; nothing happens unless
                                // both url and fileName are given.
                                String fileName = data.getQueryParameter("fileName");
                                String url = data.getQueryParameter("url");
                                if(url!=null && fileName!=null){
                                    SmartQUtils.downloadFile(CookieManager.getInstance().getCookie(url),url,fileName);
                                }
                            }


                        } // if(intent)
                    } // if(action)
                } // if(data!=null)
            } // handle(intent)
        }); // registerIntentHandler(default)



        // app custom action handler
        SmartQUtils.registerUrlHandler("smartq://"+AppConfig.appCode, new UrlHandler() {
            // Handles app command URLs containing login, logout, webconfig or runapp. The checks
            // are substring matches without early returns, so a URL containing several keywords
            // runs each matching block, and the URL is always reported as handled.
            @Override public boolean handle(final String url, WebView view, final WebViewClient client) {
                Uri data = Uri.parse(url);
                if (url.contains("login")) {
                    // The id query value becomes the login user id, then the main default URL is
                    // loaded with the saved session key, the device id as user_id and the API key
                    // as the store id.
                    final String phone = data.getQueryParameter("id");
                    SmartQUtils.setAppContext(appContext);
                    SmartQUtils.setLoginUserId(phone);

                    String url2login = AppConfig.mainDefaultUrl;
                    String savedKey = SmartQUtils.getSavedKeyValue();
                    if (savedKey != null) {
                        url2login=SmartQUtils.replaceQueryParam(url2login, AppConfig.sessionKeyField, savedKey);
                    }

                    String deviceNumber = SmartQUtils.getDeviceId();
                    if (deviceNumber != null) {
                        url2login=SmartQUtils.replaceQueryParam(url2login, "user_id", deviceNumber);
                    }

                    String storeId = SmartQUtils.getApiKey();
                    if (storeId != null) {
                        url2login=SmartQUtils.replaceQueryParam(url2login, AppConfig.storeIdKey, storeId);
                    }

                    view.loadUrl(url2login);
                }

                if (url.contains("logout")) {
                    // For the inu host the main default URL is passed to the client's
                    // shouldOverrideUrlLoading instead of being loaded directly; every other host
                    // loads logoutUrl in the main activity.
                    if(AppConfig.deepLinkHost.equals("inu")){
                        client.shouldOverrideUrlLoading(view, AppConfig.mainDefaultUrl);
                    } else {
                        mainActivity.loadUrlOnUiThread(AppConfig.logoutUrl);
                    }
                }

                if(url.contains("webconfig")) {
                    // The appVer value repeats the version given to setAppVersion in initConfig.
                    mainActivity.loadUrlOnUiThread(AppConfig.configUrl+"?appVer=1.3.6");
                }

                if (url.contains("runapp")) {
                    String newUrl = url.replace("smartq://"+AppConfig.appCode+"/runapp?", AppConfig.deepLinkPrefix+AppConfig.deepLinkHost+"?action=runapp&mode=silent&");
                    SmartQUtils.dispatchUri(newUrl);

                }
                return true;
            }
        });

        // custom action handler
        SmartQUtils.registerUrlHandler("smartq-dit://"+AppConfig.deepLinkHost, new UrlHandler() {
            @Override public boolean handle(final String url, WebView view, final WebViewClient client) {
                String viewUrl = url;
                if (url.contains("htmlview")) {
                    viewUrl = url.replace("/htmlview","");
                    viewUrl += "&action=htmlview";
                }
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                // The browsable and default categories let activities whose filters declare them
                // accept the intent.
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.setData(Uri.parse(viewUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });

        // outlink action : 외부링크처리
        SmartQUtils.registerUrlHandler("safari:", new UrlHandler() {
            @Override public boolean handle(final String url, WebView view, final WebViewClient client) {
                String[] parts = url.split("safari:");  // https://...
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if(parts[1].contains("?")){
                    intent.setData(Uri.parse(parts[1]+"&userid="));
                } else {
                    intent.setData(Uri.parse(parts[1]+"?userid="));
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        });

        // host(web-service) url action
        SmartQUtils.registerUrlHandler(AppConfig.baseUrl, new UrlHandler() {
            // Handles every navigation under baseUrl. Local pages (login, default, main default,
            // push list) load with session and device parameters added, the logout page clears
            // login state before loading, and any other URL loads unchanged; all three paths
            // report the URL as handled.
            @Override public boolean handle(final String url, WebView view, final WebViewClient client) {
                // Only the part before the first '?' decides the category, so text in the query
                // cannot make a remote URL count as local.
                String[] parts = url.split("\\?");  // https://...
                String pathUrl = parts[0];
                if (pathUrl.contains(AppConfig.loginUrl) || pathUrl.contains(AppConfig.defaultUrl) || pathUrl.contains(AppConfig.mainDefaultUrl) || pathUrl.contains(AppConfig.pushListUrl)) {
                    // local urls
                    Uri data = Uri.parse(url);

                    if (pathUrl.contains(AppConfig.loginUrl)) {
                        // The main activity is told before the login page starts loading.
                        mainActivity.prepareLogin();
                    }

                    String to = data.getQueryParameter("to");
                    String loadUrl = url;   // full url

                    // Redirect hand-off: a pending 'to' from an earlier local page replaces 'to'
                    // in the main default URL and is consumed. The current URL's own 'to' is
                    // stored afterwards, so a main default URL carrying 'to' uses the old value
                    // and leaves its own for the next main load.
                    if (url.contains(AppConfig.mainDefaultUrl)) {
                        if ( pendingRedirectTo != null ){
                            loadUrl=SmartQUtils.replaceQueryParam(loadUrl, "to",pendingRedirectTo);
                            pendingRedirectTo = null;
                        }
                    }

                    if (to != null)  {
                        pendingRedirectTo = to;
                    }

                    // a usable sessionKey is already present: load as is
                    String sessionKey = data.getQueryParameter("sessionKey");
                    // A URL that already has a real sessionKey loads as it is; an empty key or the
                    // text 'null' counts as missing, and the stored values below are then filled
                    // in.
                    if (sessionKey != null && !sessionKey.isEmpty() && !sessionKey.equals("null")) {
                        view.loadUrl(loadUrl);
                        return true;
                    }

                    // session 처리
                    String savedKey = SmartQUtils.getSavedKeyValue();
                    if (savedKey != null) {
                        loadUrl=SmartQUtils.replaceQueryParam(loadUrl, AppConfig.sessionKeyField, savedKey);
                    }

                    // userid 처리
                    String deviceNumber = SmartQUtils.getDeviceId();
                    if (deviceNumber != null) {
                        // The device id is written under both devc_id and user_id.
                        loadUrl=SmartQUtils.replaceQueryParam(loadUrl, "devc_id", deviceNumber);
                    }
                    if (deviceNumber != null) {
                        loadUrl=SmartQUtils.replaceQueryParam(loadUrl, "user_id", deviceNumber);
                    }

                    // STORE ID 처리
                    String storeId = SmartQUtils.getApiKey();
                    if (storeId != null) {
                        loadUrl=SmartQUtils.replaceQueryParam(loadUrl, AppConfig.storeIdKey, storeId);
                    }

                    // AUTH 처리
                    if (pathUrl.contains(AppConfig.loginUrl)) {
                        String lastAuthType = SmartQUtils.getStringPref("lastAuthType",null);
                        if(lastAuthType!=null){
                            loadUrl=SmartQUtils.replaceQueryParam(loadUrl, "lgty", lastAuthType);
                        }
                        String lastUserId = SmartQUtils.getStringPref("lastUserId",null);
                        if(lastUserId!=null){
                            loadUrl=SmartQUtils.replaceQueryParam(loadUrl, "lgid",lastUserId);
                        }
                    }

                    // The locale saved by setLocale is added as language on every local page that
                    // reaches this point.
                    String locale = SmartQUtils.getStringPref(AppConfig.localeKeyName,null);
                    if (locale != null) {
                        loadUrl=SmartQUtils.replaceQueryParam(loadUrl, "language", locale);
                    }

                    view.loadUrl(loadUrl);
                    return true;

                } else if (pathUrl.contains(AppConfig.logoutUrl)) {
                    // Logging out clears the lastUserId preference, which stateBiometric and
                    // non-Reg FIDO calls depend on, and forgets the current user. Its isFirst and
                    // isFIDO values are removed unless the logout URL contains FIDO=true, which
                    // keeps the biometric registration for the next login.
                    logoutPending = true;
                    if(SmartQUtils.getStringPref(AppConfig.lastUserIdKey,null)!=null){
                        SmartQUtils.removePref(AppConfig.lastUserIdKey);
                    }
                    if(UserStore.currentUser!=null) {
                        if(!url.contains("FIDO=true")){
                            UserStore.removeValue(UserStore.currentUser.rowId,"isFirst");
                            UserStore.removeValue(UserStore.currentUser.rowId,"isFIDO");
                        }
                        UserStore.currentUser = null;
                    }

                    // html session logout
                    CookieManager.getInstance().removeSessionCookie();
                    view.clearHistory();
                    SmartQUtils.clearWebData(view);
                    view.loadUrl(url);
                    return true;
                } else {
                    // remote urls
                    view.loadUrl(url);
                    return true;
                }


            }
        }); // rootUrl


        // Registered under the literal key text shown; like the 'safari:' handler it opens the
        // part after 'safari:' externally with an empty userid parameter appended.
        SmartQUtils.registerUrlHandler("SmartQConstant.LOGOUT_URL", new UrlHandler() {
            @Override public boolean handle(final String url, WebView view, final WebViewClient client) {
                String[] parts = url.split("safari:");  // https://...
                Intent intent = new Intent(Intent.ACTION_VIEW);
                if(parts[1].contains("?")){
                    intent.setData(Uri.parse(parts[1]+"&userid="));
                } else {
                    intent.setData(Uri.parse(parts[1]+"?userid="));
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                return true;
            }
        }); // logoutUrl



        // push history -> webpage call
        SmartQUtils.registerUrlHandler(AppConfig.pushListUrl, new UrlHandler() {
            // A URL with a non-empty sessionKey loads unchanged; unlike the base-URL handler, the
            // text 'null' counts as a key here. Otherwise the saved session key, the device id as
            // devc_id and the API key as store id are added, with no locale or user_id.
            @Override public boolean handle(String url, WebView view, final WebViewClient client) {
                Uri data = Uri.parse(url);
                // 토큰존재하면 그대로 loadUrl 시킴.
                String sessionKey = data.getQueryParameter("sessionKey");
                if (sessionKey != null && !sessionKey.isEmpty()) {
                    view.loadUrl(url);
                    return true;
                }

                String savedKey = SmartQUtils.getSavedKeyValue();
                if (savedKey != null) {
                    url=SmartQUtils.replaceQueryParam(url, AppConfig.sessionKeyField, savedKey);
                }
                String deviceNumber = SmartQUtils.getDeviceId();
                if (deviceNumber != null) {
                    url=SmartQUtils.replaceQueryParam(url, "devc_id", deviceNumber);
                }
                String storeId = SmartQUtils.getApiKey();
                if (storeId != null) {
                    url=SmartQUtils.replaceQueryParam(url, AppConfig.storeIdKey, storeId);
                }

                view.loadUrl(url);
                return true;
            }
        });

        // Lifecycle callbacks for every activity of the app; the main activity is recognised by
        // its simple class name containing SmartQMainActivity.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                String objname = activity.getClass().getSimpleName();
                if (objname.contains("SmartQMainActivity")) {
                    // mainActivity is only assigned here and is not cleared when the activity is
                    // destroyed, so it keeps the most recently created main activity.
                    mainActivity = (SmartQMainActivity)activity;
                }
            }

            @Override
            public void onActivityDestroyed(final Activity activity) {
                String objname = activity.getClass().getSimpleName();
                if (objname.contains("SmartQMainActivity")) {
                    // Destroying the main activity drops the WebView session cookies.
                    CookieManager.getInstance().removeSessionCookie();
                }
            }

            @Override
            public void onActivityPaused(Activity activity) {
                String objname = activity.getClass().getSimpleName();
                if ( objname.contains("SmartQMainActivity") ) {
                    // Only the main activity's pause is recorded; other activities leave the
                    // timestamp unchanged.
                    lastPausedTime = System.currentTimeMillis();
                }
            }




            @Override
            public void onActivityResumed(Activity activity) {
                // Any activity coming to the foreground resets the badge count to 0 and removes
                // every notification this app has posted.
                SmartQUtils.updateBadgeCount(0);
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.cancelAll();
            }


            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }
        });


    } // onCreate()



} // Application
