package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;

import org.junit.Test;

import app.config.AppConfig;
import kr.ac.dit.smartcampus.R;

/** A1: the app starts from its launcher intent. */
public class StartTest extends ShellTest {

    @Test
    public void launcherOpensTheLoginPageWithTheBaseUrlParameters() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-1");
        SmartQUtils.putStringPref("lastAuthType", "FIDO");
        SmartQUtils.putStringPref(AppConfig.localeKeyName, "en");
        start();

        Uri page = Uri.parse(loaded());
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
        idleFor(2);
        assertEquals(View.GONE, intro.getVisibility());
    }

    @Test
    public void savedAccountLogsInWithItsToken() {
        saveUser("kim", "tok-1");
        SmartQUtils.putStringPref(AppConfig.lastUserIdKey, "kim");
        start();

        Uri page = Uri.parse(loaded());
        assertEquals(AppConfig.loginUrl, page.getScheme() + "://" + page.getHost() + page.getPath());
        assertEquals("kim", page.getQueryParameter("id"));
        assertEquals("tok-1", page.getQueryParameter("pw"));
        assertEquals("N", page.getQueryParameter("pushYn"));
    }
}
