package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.HashMap;
import java.util.Locale;

import app.config.AppConfig;
import app.config.ResultCode;
import portal.PortalServer;

/** smartq-dit://dit?action=... links and what each answers the page. */
public class DeepLinkTest extends ShellTest {
    private static final String OK = ResultCode.SUCCESS.getCode();

    @Test
    public void userAuthActions() throws Exception {
        start();
        UserStore.SmartQUser kim = saveUser("kim", "tok");
        // setAuth writes the type onto the saved user's row, read back through its rowId.
        link("setAuth&type=FIDO&id=kim");
        assertResult("setAuth", OK);
        assertEquals("FIDO", UserStore.getValue(kim.rowId, "authType"));
        link("getAuth&id=kim");
        assertEquals("FIDO", result().getString("type"));

        // setLastId answers with the user data, and kim appears as currentSmartQUser.
        link("setLastId");
        JSONObject users = result().getJSONObject("json");
        assertEquals("kim", users.getJSONObject("currentSmartQUser").getString("userId"));
        link("getUserList");
        // The user list carries each account's authType as well.
        assertEquals("FIDO", result().getJSONObject("json").getJSONArray("smartQuserList").getJSONObject(0).getString("authType"));

        link("deleteAuth&id=kim");
        assertResult("deleteAuth", OK);
        link("getAuth&id=kim");
        // After deleteAuth the type is gone, so getAuth answers NO_DATA; without an id it answers
        // NO_PARAM instead.
        assertResult("getAuth", ResultCode.NO_DATA.getCode());
        link("getAuth");
        assertResult("getAuth", ResultCode.NO_PARAM.getCode());

        // an id with no saved account
        link("setAuth&type=FIDO&id=lee");
        assertResult("setAuth", ResultCode.NOT_EXIST_USER.getCode());
        // For an unknown user, getAuth answers NO_DATA, while setAuth and deleteAuth answer
        // NOT_EXIST_USER.
        link("getAuth&id=lee");
        assertResult("getAuth", ResultCode.NO_DATA.getCode());
        link("deleteAuth&id=lee");
        assertResult("deleteAuth", ResultCode.NOT_EXIST_USER.getCode());
    }

    @Test
    public void appInformationActions() throws Exception {
        start();
        link("getVersion&cbfn=onVersion");
        // With cbfn set, the answer is run as a call to that function with a quoted string
        // argument.
        assertTrue(js().startsWith("onVersion(\""));
        assertEquals("1.3.6", result().getJSONObject("json").getString("version"));
        link("getAppInfo");
        // The answer key is spelled pakageName, and tests must match that spelling.
        assertEquals(app.getPackageName(), result().getJSONObject("json").getString("pakageName"));
        assertEquals(AppConfig.appCode, result().getJSONObject("json").getString("APIKey"));

        SmartQUtils.setFcmToken("fcm-1");
        link("getToken&returnUrl=" + Uri.encode(AppConfig.baseUrl + "/t?body=x"));
        assertEquals("fcm-1", Uri.parse(loaded()).getQueryParameter("token"));
        // The token is added to the portal return URL, and the body value already there, x, is
        // replaced by the token too.
        assertEquals("fcm-1", Uri.parse(loaded()).getQueryParameter("body"));
        // the token and the app's details go to the portal's own pages only
        String portalPage = loaded();
        link("getToken&returnUrl=" + Uri.encode("https://other.example/t"));
        link("getAppInfo&returnUrl=" + Uri.encode("https://other.example/i"));
        // Neither foreign return URL loads anything, so the last loaded page is still the portal
        // one.
        assertEquals(portalPage, loaded());

        link("checkApp&id=com.not.installed");
        assertResult("checkApp", ResultCode.NOT_FOUND.getCode());
        link("checkApp&id=" + app.getPackageName());
        assertResult("checkApp", OK);
        link("runApp&id=" + app.getPackageName());
        assertResult("runApp", OK);
        // runApp for an installed package starts an activity of that package.
        assertEquals(app.getPackageName(), shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
        // The action name in lowercase is still answered as runApp. With the scheme not installed,
        // the app opens the given url and answers NOT_FOUND.
        link("runapp&scheme=com.not.installed&url=" + Uri.encode("https://store.example/x"));
        assertEquals("https://store.example/x", shadowOf(app).getNextStartedActivity().getDataString());
        assertResult("runApp", ResultCode.NOT_FOUND.getCode());
    }

    @Test
    public void navigationActions() {
        start();
        link("goUrl&url=" + Uri.encode(AppConfig.baseUrl + "/portal/news"));
        assertEquals(AppConfig.baseUrl + "/portal/news", loaded());
        link("goUrl&url=" + Uri.encode("https://other.example/news"));
        // A goUrl outside the base URL is ignored, so the portal page stays loaded.
        assertEquals(AppConfig.baseUrl + "/portal/news", loaded());
        // goBrowser hands any URL, even on another host, to an external ACTION_VIEW intent.
        link("goBrowser&url=" + Uri.encode("https://campus.example/map"));
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://campus.example/map", browser.getDataString());
        link("login");
        // login loads the default URL with the app code under the store id key.
        assertEquals(AppConfig.appCode, Uri.parse(loaded()).getQueryParameter(AppConfig.storeIdKey));
        assertTrue(loaded().startsWith(AppConfig.defaultUrl + "?"));
        link("push");
        assertEquals(AppConfig.pushListUrl, loaded());
    }

    @Test
    public void screenAndSettingsActions() throws Exception {
        start();
        link("hideBottomMenu");
        assertEquals(View.GONE, activity.bottomNav.getVisibility());
        // The hidden state is also kept in a static flag on SmartQApplication.
        assertTrue(SmartQApplication.bottomMenuHidden);
        link("showBottomMenu");
        assertEquals(View.VISIBLE, activity.bottomNav.getVisibility());
        link("goAppSetting");
        assertEquals("android.settings.APPLICATION_DETAILS_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());
        link("goNotificationSetting");
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", shadowOf(app).getNextStartedActivity().getAction());

        // setLocale stores the language in preferences and changes the JVM default locale; the
        // bottom menu still has five entries afterwards.
        link("setLocale&id=en");
        assertResult("setLocale", OK);
        assertEquals("en", SmartQUtils.getStringPref(AppConfig.localeKeyName, null));
        assertEquals("en", Locale.getDefault().getLanguage());
        assertEquals(5, activity.bottomNav.getMenu().size());

        link("setAgent");
        // setAgent sets a user agent starting with the Android 10 Mozilla prefix, and resetAgent
        // brings back one ending with the app scheme.
        assertTrue(activity.webView.getSettings().getUserAgentString().startsWith("Mozilla/5.0 (Linux; Android 10)"));
        link("resetAgent");
        assertTrue(activity.webView.getSettings().getUserAgentString().endsWith("/" + AppConfig.appScheme));
        link("showAgent");
        // showAgent answers only by calling the page's showAgent function.
        assertEquals("showAgent()", js());
    }

    @Test
    public void messageActionsCheckTheirParameters() throws Exception {
        start();
        link("setUserForMessage");
        // Each message action checks its parameters before anything else. setUserForMessage with
        // an id but no token answers NO_TOKEN, and the other three answer NO_PARAM with the
        // parameters given here.
        assertResult("setUserForMessage", ResultCode.NO_PARAM.getCode());
        link("setUserForMessage&id=kim");
        assertResult("setUserForMessage", ResultCode.NO_TOKEN.getCode());
        link("getMessage&page=1");
        assertResult("getMessage", ResultCode.NO_PARAM.getCode());
        link("getDetailMessage&id=7");
        assertResult("getDetailMessage", ResultCode.NO_PARAM.getCode());
        link("checkMessage&mode=read");
        assertResult("checkMessage", ResultCode.NO_PARAM.getCode());
    }

    @Test
    public void wifiActions() throws Exception {
        start();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // WifiInfo reports the SSID wrapped in quotes; the answer below gives it without them.
        shadowOf(info).setSSID("\"Campus\"");
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(info);

        link("getWifi");
        // The answer comes only after the fine location permission is granted, so the link is sent
        // first and the grant follows.
        allow(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals("Campus", result().getString("SSID"));

        link("setWifi&ssid=Campus&password=pw");
        // setWifi opens the system Wi-Fi panel for a result and answers OK once the panel returns
        // RESULT_OK.
        ShadowActivity.IntentForResult panel = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("android.settings.panel.action.WIFI", panel.intent.getAction());
        shadowOf(activity).receiveResult(panel.intent, Activity.RESULT_OK, null);
        idle();
        assertResult("setWifi", OK);

        // below Android 10 the app joins the network itself and reports once it is on it
        HashMap params = new HashMap();
        shadowOf(info).setSupplicantState(SupplicantState.ASSOCIATING);
        // connectWifi is called directly with its own parameter map so its answer can be read from
        // that map.
        SmartQUtils.connectWifi(params, (SmartQApplication) app, "Campus", "pw");
        idle();
        // While the supplicant is still associating, no isSuccess value is set.
        assertNull(params.get("isSuccess"));
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        // Once the state is COMPLETED, the next check sets isSuccess to Y.
        idleFor(1);
        assertEquals("Y", params.get("isSuccess"));

        link("getMacAddress");
        JSONObject mac = result();
        // The MAC address may be unavailable on the host, so the assertion accepts either answer
        // but requires the code to fit it: NOT_FOUND with Not Found, otherwise OK.
        assertEquals("Not Found".equals(mac.getString("macAddress")) ? ResultCode.NOT_FOUND.getCode() : OK, mac.getString("errorCode"));

        wifi.setWifiEnabled(false);
        link("getWifi");
        // With Wi-Fi switched off, getWifi answers NOT_SUPPORT.
        assertResult("getWifi", ResultCode.NOT_SUPPORT.getCode());
    }

    @Test
    public void smsCodeActionsUseThePushServer() throws Exception {
        start();
        link("getSMSCODE&id=01012345678");
        // The SMS actions answer asynchronously, so each await waits until the page has been
        // called with the answer.
        await(() -> js().contains("getSMSCODE"));
        assertResult("getSMSCODE", OK);
        // PortalServer reports the code it sent to that number, so the test can enter it.
        String code = PortalServer.sentCode("01012345678");

        // Choosing 111111 when the real code is 000000, and 000000 otherwise, always gives a wrong
        // code.
        link("checkSMSCODE&id=01012345678&code=" + (code.equals("000000") ? "111111" : "000000"));
        await(() -> js().contains("checkSMSCODE"));
        assertResult("checkSMSCODE", ResultCode.FAIL.getCode());
        link("checkSMSCODE&id=01012345678&code=" + code + "&cbfn=onCode");
        await(() -> js().startsWith("onCode"));
        assertResult("checkSMSCODE", OK);
        // After a successful check, the code stored for the number is no longer the one just used.
        assertFalse(code.equals(PortalServer.sentCode("01012345678")));
    }
}
