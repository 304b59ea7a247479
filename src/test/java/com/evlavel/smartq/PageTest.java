/*
 * Covers the main activity's page lifecycle and navigation controls against the ShadowWebView. The
 * first test feeds onPageStarted and onPageFinished to the WebViewClient with login cookies set.
 * It checks that the loading dialog closes, a javascript helper is loaded, initFlag is set, and
 * the cookie's user is saved together with the application's pending token. The other tests press
 * bottom navigation items, options menu items and the back key, then check reloads, history moves,
 * started intents and the javascript evaluated on the page.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import app.config.AppConfig;
import kr.ac.dit.smartcampus.R;

/** Page finished, bottom navigation, options menu, back key. */
public class PageTest extends ShellTest {

    @Test
    public void finishedMainPageInjectsTheHelperAndSavesTheLoggedInUser() {
        start();
        idleFor(2);
        WebView view = activity.webView;
        WebViewClient client = client();
        CookieManager.getInstance().setCookie("https://" + AppConfig.hostName, "userid=kim");
        CookieManager.getInstance().setCookie("https://" + AppConfig.hostName, "autologin_yn=Y");
        ((SmartQApplication) app).pendingToken = "page-token";

        client.onPageStarted(view, AppConfig.mainDefaultUrl, null);
        // onPageStarted shows a dialog, and the same dialog must be gone once onPageFinished has
        // run and the looper is idle.
        Dialog hud = ShadowDialog.getLatestDialog();
        assertTrue(hud.isShowing());
        client.onPageFinished(view, AppConfig.mainDefaultUrl);
        idle();

        assertFalse(hud.isShowing());
        assertTrue(loaded().startsWith("javascript:(function() {var parent = document.getElementsByTagName('head')"));
        assertTrue(SmartQApplication.initFlag);
        // The user id is read from the userid cookie set on AppConfig.hostName above.
        assertEquals("kim", SmartQUtils.getStringPref(AppConfig.lastUserIdKey, null));
        assertEquals("page-token", UserStore.findByUserId("kim").secret);
    }

    @Test
    public void bottomNavigationItems() {
        start();
        ShadowWebView web = shadowOf(activity.webView);
        activity.bottomNav.findViewById(R.id.goRefresh).performClick();
        assertEquals(1, web.getReloadInvocations());

        activity.bottomNav.findViewById(R.id.shareButton).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        Intent text = share.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(activity.webView.getUrl(), text.getStringExtra(Intent.EXTRA_TEXT));

        // forward moves one page on
        web.pushEntryToHistory("https://a.example/1");
        web.pushEntryToHistory("https://a.example/2");
        web.pushEntryToHistory("https://a.example/3");
        // With three entries pushed, going back two leaves forward history. The forward item then
        // has somewhere to go and must call goForward exactly once.
        activity.webView.goBackOrForward(-2);
        activity.navItemListener.onNavigationItemSelected(new RoboMenuItem(R.id.forwardButton));
        assertEquals(1, web.getGoForwardInvocations());

        // The count is read first so the check holds whatever earlier steps did to goBack.
        int backs = web.getGoBackInvocations();
        web.setCanGoBack(true);
        activity.navItemListener.onNavigationItemSelected(new RoboMenuItem(R.id.backwardButton));
        assertEquals(backs + 1, web.getGoBackInvocations());

        activity.navItemListener.onNavigationItemSelected(new RoboMenuItem(R.id.browser));
        assertEquals(activity.webView.getUrl(), shadowOf(app).getNextStartedActivity().getDataString());

        activity.bottomNav.findViewById(R.id.backButton).performClick();
        // The bottom back button does not go back itself; it asks the page whether it defines
        // onBackPressed.
        assertEquals("checkExistFunction('onBackPressed')", js());

        // With initFlag set, home loads the main URL with a query string appended.
        SmartQApplication.initFlag = true;
        activity.bottomNav.findViewById(R.id.homeButton).performClick();
        assertTrue(loaded().startsWith(AppConfig.mainDefaultUrl + "?"));
    }

    @Test
    public void optionsMenuZoomsAndRefreshes() {
        start();
        // Each menu item must report itself handled; only refresh leaves a count to check, one
        // reload.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.zoomin));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.zoomout));
        assertTrue(shadowOf(activity).clickMenuItem(R.id.refresh));
        assertEquals(1, shadowOf(activity.webView).getReloadInvocations());
    }

    @Test
    public void backKeyAsksThePageThenGoesBackThenOffersExit() throws Exception {
        start();
        ShadowWebView web = shadowOf(activity.webView);
        String page = loaded();
        activity.onBackPressed();
        assertEquals("checkExistFunction('onBackPressed')", js());
        // Answering "true" hands the back press to the page: the current URL is quoted and passed
        // to onSmartQEvent.
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertEquals("onSmartQEvent(" + JSONObject.quote(page) + ")", js());

        Thread.sleep(600); // a second press within half a second asks to exit
        // setCanGoBack lets the page's "false" answer fall through to WebView.goBack.
        web.setCanGoBack(true);
        activity.onBackPressed();
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertEquals(1, web.getGoBackInvocations());

        Thread.sleep(600);
        activity.webView.loadUrl(AppConfig.mainDefaultUrl);
        // On the main page the back key shows the exit confirmation dialog.
        activity.onBackPressed();
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.exit_message), shadowOf(exit).getMessage());
    }
}
