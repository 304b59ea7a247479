/*
 * Starts the main screen from its launcher intent under different saved preferences and checks
 * what it opens first. That covers the login URL with its query parameters, a token login sent by
 * POST for a saved account, and a runApp link that hands off to another package. It also checks
 * the WebView's file-access and mixed-content settings and that the intro overlay hides after two
 * seconds.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.webkit.WebSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;

import app.config.AppConfig;
import kr.ac.dit.smartcampus.R;

/** The app starts from its launcher intent. */
public class StartTest extends ShellTest {

    @Test
    public void launcherOpensTheLoginPageWithTheBaseUrlParameters() {
        // With READ_PHONE_STATE granted and ANDROID_ID set to dev-1, that id should appear as both
        // devc_id and user_id.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        // The saved auth type and locale are expected back as the lgty and language parameters.
        SmartQUtils.putStringPref("lastAuthType", "FIDO");
        SmartQUtils.putStringPref(AppConfig.localeKeyName, "en");
        start();

        Uri page = Uri.parse(loaded());
        // Rebuilds the address without its query so it can be compared with loginUrl.
        assertEquals(AppConfig.loginUrl, page.getScheme() + "://" + page.getHost() + page.getPath());
        assertEquals("dev-1", page.getQueryParameter("devc_id"));
        assertEquals("dev-1", page.getQueryParameter("user_id"));
        assertEquals(AppConfig.appCode, page.getQueryParameter(AppConfig.storeIdKey));
        assertEquals("FIDO", page.getQueryParameter("lgty"));
        assertEquals("en", page.getQueryParameter("language"));
        assertEquals(AppConfig.deepLinkHost, SmartQUtils.getChannelId());
        assertNotNull(activity.bottomNav.getMenu().findItem(R.id.homeButton));

        View intro = activity.findViewById(R.id.introView);
        assertEquals(View.VISIBLE, intro.getVisibility());
        // The overlay is visible at start and gone once two seconds of looper time have run.
        idleFor(2);
        assertEquals(View.GONE, intro.getVisibility());

        // file pages reach no other files or origins; secure pages take no plain-http parts
        WebSettings settings = activity.webView.getSettings();
        assertFalse(settings.getAllowFileAccessFromFileURLs());
        assertFalse(settings.getAllowUniversalAccessFromFileURLs());
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, settings.getMixedContentMode());
    }

    @Test
    public void rememberedUserWithoutSavedAccountOpensTheLoginPage() {
        // A remembered user id with no stored account still leads to the plain login page with
        // query parameters.
        SmartQUtils.putStringPref(AppConfig.lastUserIdKey, "lee");
        start();
        assertTrue(loaded().startsWith(AppConfig.loginUrl + "?"));
    }

    @Test
    public void runAppLinkStartsTheAppAndClosesTheScreen() {
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("smartq-dit://dit?action=runApp&id=" + app.getPackageName()));
        // Only create() runs: the screen is already finishing after onCreate and has started the
        // package named by id.
        SmartQMainActivity screen = Robolectric.buildActivity(SmartQMainActivity.class, link).create().get();
        assertTrue(screen.isFinishing());
        assertEquals(app.getPackageName(), shadowOf(app).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void savedAccountLogsInWithItsToken() {
        // A stored account with secret tok-1, plus the matching last user id, makes the app POST
        // its login instead of loading a URL.
        saveUser("kim", "tok-1");
        SmartQUtils.putStringPref(AppConfig.lastUserIdKey, "kim");
        start();

        PostingWebView web = Shadow.extract(activity.webView);
        Uri page = Uri.parse(web.postedUrl);
        assertEquals(AppConfig.loginUrl, page.getScheme() + "://" + page.getHost() + page.getPath());
        assertEquals("kim", page.getQueryParameter("id"));
        // The secret travels only in the POST body, never in the URL's query.
        assertNull(page.getQueryParameter("pw"));
        assertEquals("pw=tok-1", web.postedBody);
        assertEquals("N", page.getQueryParameter("pushYn"));
    }
}
