/*
 * Holds the app's server endpoints, preference and intent key names, permission groups and request
 * codes as static fields. The derived URLs and paths are built once, during class initialization,
 * in declaration order, so each field must stay below the fields it reads. Reassigning a base
 * field such as hostName or contextPath later does not update any string already built from it.
 */
package app.config;

import android.os.Build;

public abstract class AppConfig {
    public static String introUrl = "file:///android_asset/intro_dit.html";
    public static boolean debugEnabled = false;
    public static boolean autoCheckEnabled = true;
    public static boolean loggingEnabled = false;
    public static String hostName = "mobile.campus.example";
    public static String baseUrl = "https://" + hostName;
    public static String host = hostName;
    /**
     * Joins baseUrl with the same value that servicePath holds.
     */
    public static String serviceUrl = baseUrl + "/m/service.m";
    /**
     * The push server's app API (SMS auth codes): base of /get/authcode and /check/authcode.
     */
    public static String pushApiUrl = "https://push.campus.example/api/app";
    /**
     * Every path below starts with this, for example pushListPath becomes "/portal/pushList".
     */
    public static String contextPath = "/portal";
    /**
     * baseUrl followed by "/portal".
     */
    public static String contextUrl = baseUrl + contextPath;
    public static String fidoUrl = "https://auth.campus2.example/fido";
    public static String platformCode = "1";
    public static String pinCodeType = "PINCODE";
    public static String googleClientId = "YOUR_GOOGLE_CLIENT_ID";
    public static String googleClientIdSecondary = "YOUR_SECONDARY_GOOGLE_CLIENT_ID";
    /**
     * The paths are relative to the host; the URL fields further down prepend baseUrl to them.
     */
    public static String pushListPath = contextPath + "/pushList";
    public static String allAppPath = contextPath + "/APP/allApp";
    public static String loginPath = contextPath + "/login";
    public static String logoutPath = contextPath + "/logout";
    public static String configPath = contextPath + "/config";
    public static String exitPath = contextPath + "/exit";
    public static String defaultPath = contextPath + "/default";
    public static String mainDefaultPath = contextPath + "/main/default";
    public static String settingsDefaultPath = contextPath + "/sett/default";
    public static String appPathPair = contextPath + "/APP_00/APP_10";
    /**
     * For example loginUrl is baseUrl followed by "/portal/login".
     */
    public static String pushListUrl = baseUrl + pushListPath;
    public static String allAppUrl = baseUrl + allAppPath;
    public static String loginUrl = baseUrl + loginPath;
    public static String logoutUrl = baseUrl + logoutPath;
    public static String configUrl = baseUrl + configPath;
    public static String exitUrl = baseUrl + exitPath;
    public static String defaultUrl = baseUrl + defaultPath;
    public static String mainDefaultUrl = baseUrl + mainDefaultPath;
    public static String deepLinkHost = "dit";
    public static String appScheme = "ditapp";
    public static String deepLinkPrefix = "smartq-dit://";
    public static String appCode = "SJSA00000001";
    public static String authIntentUrl = deepLinkPrefix + deepLinkHost + "?action=setAuth";
    public static String servicePath = "/m/service.m";
    /**
     * Stays null until the static block at the end of the class assigns it.
     */
    public static String[] whitelistPaths;
    /**
     * Device model and OS release are read once, when the class is first loaded.
     */
    public static String deviceModel = Build.MODEL;
    public static String osVersion = "Android " + Build.VERSION.RELEASE;
    public static String sessionKeyName = "session_key";
    public static String fcmKeyName = "fcm_key";
    public static String appVersionKey = "appVersionFromServer";
    public static String sessionKeyField = "sessionKey";
    public static String deviceIdKey = "devc_id";
    public static String autoLoginKey = "autologin";
    public static String userTypeKey = "usergbn";
    public static String authKey = "auth";
    public static String isAuthKey = "isAuth";
    public static String isFingerprintKey = "isFingerprint";
    public static String fingerprintKey = "fingerprint";
    public static String isFirstKey = "isFirst";
    public static String cookiesKey = "Cookies";
    public static String storeIdKey = "store_id";
    public static String userIdKey = "userid";
    public static String defaultValue = "1";

    /**
     * The array references are final, but their elements can still be changed.
     */
    public static final String[] storagePermissions = {"android.permission.READ_EXTERNAL_STORAGE", "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Holds the three media read permissions plus READ_EXTERNAL_STORAGE; the next array holds only
     * the three media permissions.
     */
    public static final String[] mediaPermissions = {"android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_EXTERNAL_STORAGE"};

    public static final String[] mediaPermissionsNoStorage = {"android.permission.READ_MEDIA_AUDIO", "android.permission.READ_MEDIA_VIDEO", "android.permission.READ_MEDIA_IMAGES"};
    public static final String[] cameraPermissions = {"android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"};

    public static final String[] cameraVideoPermissions = {"android.permission.CAMERA", "android.permission.READ_MEDIA_VIDEO"};
    public static String downloadIdKey = "downloadID";
    public static String authPrefix = "auth_";
    /**
     * No initializer, so this is null until some code assigns it.
     */
    public static String localeField;
    public static String exitUrlKey = "ExitUrl";
    public static String channelIdKey = "ChanelID";
    public static String channelNameKey = "ChanelName";
    public static String fcmTokenKey = "FCMToken";
    public static String hostKey = "HOST";
    public static String newPushKey = "new_push_yn";
    public static String serverUrlKey = "ServerUrl";
    public static String mainDefaultKey = "MainDefault";
    public static String pushUrlKey = "PushUrl";
    public static String pushIconKey = "PushIcon";
    public static String downloadIdPref = "DownloadId";
    public static String updateIdKey = "UpdateId";
    public static String apiKeyName = "APIKey";
    public static String fcmServerKey = "FCMServer";
    public static String versionKey = "Version";
    public static String userIdName = "UserId";
    public static String introImageKey = "IntroImage";
    public static String loginUrlKey = "LoginUrl";
    public static String sessionIdKey = "SessionId";
    public static String domainKey = "Domain";
    public static String configUrlKey = "ConfigUrl";
    public static String autoLoginPref = "AutoLogin";
    public static String updateKey = "Update";
    public static String checkLoginKey = "CheckLogin";
    public static String checkLoginUrlKey = "CheckLoginUrl";
    public static String localeKeyName = "locale";
    public static String lastUserIdKey = "lastUserId";
    public static String userCodeKey = "usrCd1";
    public static String passwordKey = "password";
    public static String autoLoginYnKey = "autologin_yn";
    /**
     * The four request codes are distinct consecutive values, 10000 to 10003, so a result callback
     * can tell the requests apart.
     */
    public static int wifiRequestCode = 10000;
    public static int cameraRequestCode = 10001;
    public static int requestCodeThird = 10002;
    public static int googleSignInRequestCode = 10003;

    static {
        // Runs after every field initializer above it, so all four values are already built; three
        // entries are relative paths and authIntentUrl is the full deep-link string.
        String[] paths = {loginPath, logoutPath, defaultPath, authIntentUrl};
        whitelistPaths = paths;
    }
}
