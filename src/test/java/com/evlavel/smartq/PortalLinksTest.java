/*
 * Feeds URLs to the WebViewClient's shouldOverrideUrlLoading as if the portal page had followed
 * them, then checks what the activity did with each. The checks cover which URL the WebView loads,
 * which activity is started, and what prefs, user store entries, cookies and history are left
 * behind. follow always idles the main looper afterwards, so posted loads and started activities
 * can be read. started pops the next started activity, so each follow's activity is read once, in
 * the order the links ran.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.Test;

import app.config.AppConfig;

/** Links the portal's pages follow. */
public class PortalLinksTest extends ShellTest {

    /**
     * The return value is ignored; only the effects are read afterwards.
     */
    private void follow(String url) {
        client().shouldOverrideUrlLoading(activity.webView, url);
        idle();
    }

    private Intent started() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void basePagesGetSessionParametersAndKeepTheRedirect() {
        start();
        SmartQUtils.putStringPref(AppConfig.localeKeyName, "ko");
        // A default-URL request gets the store id and the stored locale appended as query
        // parameters.
        follow(AppConfig.defaultUrl + "?to=" + Uri.encode("/portal/notice"));
        Uri page = Uri.parse(loaded());
        assertEquals(AppConfig.appCode, page.getQueryParameter(AppConfig.storeIdKey));
        assertEquals("ko", page.getQueryParameter("language"));

        // The "to" parameter from the earlier request is carried into the main page load, so the
        // redirect target survives the hop.
        follow(AppConfig.mainDefaultUrl);
        assertEquals("/portal/notice", Uri.parse(loaded()).getQueryParameter("to"));

        // A URL that already has a sessionKey is loaded unchanged.
        String withSession = AppConfig.pushListUrl + "?sessionKey=s1";
        follow(withSession);
        assertEquals(withSession, loaded());
    }

    @Test
    public void logoutClearsUserFlagsCookiesAndHistory() {
        start();
        UserStore.SmartQUser kim = saveUser("kim", "tok");
        UserStore.putValue(kim.rowId, "isFIDO", "Y");
        SmartQUtils.putStringPref(AppConfig.lastUserIdKey, "kim");
        CookieManager.getInstance().setCookie(AppConfig.baseUrl, "userid=kim");

        // Following the logout URL still loads it. It also clears the last user id, that user's
        // FIDO flag, the current user, WebView history and cookies for the base URL.
        follow(AppConfig.logoutUrl);
        assertEquals(AppConfig.logoutUrl, loaded());
        assertNull(SmartQUtils.getStringPref(AppConfig.lastUserIdKey, null));
        assertNull(UserStore.getValue(kim.rowId, "isFIDO"));
        assertNull(UserStore.currentUser);
        assertTrue(shadowOf(activity.webView).wasClearHistoryCalled());
        assertNull(CookieManager.getInstance().getCookie(AppConfig.baseUrl));
    }

    @Test
    public void appLinksLogInLogOutOpenConfigAndRunApps() {
        start();
        // App links use the smartq scheme with AppConfig.appCode as host. login stores the id and
        // then loads the main page with a query string.
        follow("smartq://" + AppConfig.appCode + "/login?id=01012345678");
        assertTrue(loaded().startsWith(AppConfig.mainDefaultUrl + "?"));
        assertEquals("01012345678", SmartQUtils.Prefs.getPref(AppConfig.userIdName));

        follow("smartq://" + AppConfig.appCode + "/logout");
        assertEquals(AppConfig.logoutUrl, loaded());
        follow("smartq://" + AppConfig.appCode + "/webconfig");
        // The config page is loaded with the app version as appVer.
        assertEquals(AppConfig.configUrl + "?appVer=1.3.6", loaded());

        follow("smartq://" + AppConfig.appCode + "/runapp?pakagename=com.other.app&url=" + Uri.encode("https://store.example/app"));
        // The url parameter of runapp is what gets opened here.
        assertEquals("https://store.example/app", started().getDataString());
    }

    @Test
    public void otherLinksOpenTheirApps() {
        start();
        follow("smartq-dit://dit/htmlview?url=x");
        Intent resent = started();
        assertEquals(Intent.ACTION_VIEW, resent.getAction());
        // The path segment becomes the action parameter, and the link is resent as ACTION_VIEW
        // with an empty path.
        assertEquals("smartq-dit://dit?url=x&action=htmlview", resent.getDataString());

        follow("safari:https://b.example/page");
        // A safari: link opens the rest of the link with a userid parameter appended; it is empty
        // here because no user cookie is set.
        assertEquals("https://b.example/page?userid=", started().getDataString());
        follow("tel:0212345678");
        assertEquals(Intent.ACTION_DIAL, started().getAction());
        follow("sms:01012345678");
        assertEquals("sms:01012345678", started().getDataString());
        follow("mailto:help@campus.example");
        assertEquals(Intent.ACTION_SENDTO, started().getAction());
        follow("market://details?id=com.other.app");
        assertEquals("market://details?id=com.other.app", started().getDataString());
        follow("intent://scan#Intent;scheme=zxing;package=com.other.app;end");
        // An intent link whose app cannot be resolved falls back to the store page for its
        // package.
        assertEquals("market://details?id=com.other.app", started().getDataString());
        // an intent link opens what a browser may: the component it names is dropped
        follow("intent://open#Intent;scheme=https;package=" + app.getPackageName() + ";component=" + app.getPackageName() + "/com.evlavel.smartq.FIDO.MainActivity;end");
        // The component is removed and BROWSABLE is added, so such a link cannot target a specific
        // activity by name.
        Intent opened = started();
        assertNull(opened.getComponent());
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE));
    }

    @Test
    public void setAuthLinkStoresTheAuthTypeAndReturns() {
        start();
        UserStore.SmartQUser kim = saveUser("kim", "tok");
        WebView view = activity.webView;
        // setAuth for a saved user stores the type against that user's row, records the id as last
        // user and loads returnUrl.
        follow("https://any.example/a?action=setAuth&type=FIDO&id=kim&returnUrl=" + Uri.encode("https://r.example/done"));
        assertEquals("FIDO", UserStore.getValue(kim.rowId, "authType"));
        assertEquals("kim", SmartQUtils.getStringPref("lastUserId", null));
        assertEquals("https://r.example/done", shadowOf(view).getLastLoadedUrl());

        // For an id with no saved user, only the redirect to returnUrl is checked.
        follow("https://any.example/a?action=setAuth&type=FIDO&id=lee&returnUrl=" + Uri.encode("https://r.example/next"));
        assertEquals("https://r.example/next", shadowOf(view).getLastLoadedUrl());
    }
}
