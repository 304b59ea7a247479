/*
 * Drives the intro and popup screens through links delivered to the main screen, checking which
 * activity each link starts and what that activity then shows. Robolectric only records started
 * intents, so each intent is taken from the application's record and a fresh activity is built
 * from it by hand.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The intro and popup screens, opened from their links. */
public class ScreensTest extends ShellTest {

    /**
     * Returns the address the popup's WebView loaded last. It expects that WebView to be the first
     * child of the content view.
     */
    private static String popupUrl(SmartQPopupActivity popup) {
        ViewGroup content = popup.findViewById(android.R.id.content);
        return shadowOf((WebView) content.getChildAt(0)).getLastLoadedUrl();
    }

    @Test
    public void introOpensTheMainScreen() {
        // A push link dispatched while no screen is running starts the intro activity.
        SmartQUtils.dispatchUri("smartq-dit://dit?action=push");
        Intent intro = shadowOf(app).getNextStartedActivity();
        assertEquals(SmartQIntroActivity.class.getName(), intro.getComponent().getClassName());
        SmartQIntroActivity screen = Robolectric.buildActivity(SmartQIntroActivity.class, intro).setup().get();
        // After two seconds of main-looper time the intro has started the main screen and is
        // finishing.
        idleFor(2);
        assertEquals(SmartQMainActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        start();
        link("goIntro");
        assertEquals(SmartQIntroActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void popupShowsTheLinkedPage() {
        start();
        // The target address is encoded as a single query value, so its slashes survive inside the
        // outer link.
        link("goPopup&url=" + Uri.encode("https://campus.example/notice/3"));
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals("https://campus.example/notice/3", popupUrl(Robolectric.buildActivity(SmartQPopupActivity.class, intent).setup().get()));

        // file_name becomes the popup's title. The inner url's & and = are encoded so they do not
        // split the outer query, and the popup receives them decoded once.
        link("htmlview&file_name=" + Uri.encode("공지") + "&url=" + Uri.encode("https://campus.example/doc?a=1&b=2"));
        intent = shadowOf(app).getNextStartedActivity();
        SmartQPopupActivity popup = Robolectric.buildActivity(SmartQPopupActivity.class, intent).setup().get();
        assertEquals("공지", popup.getTitle().toString());
        assertEquals("https://campus.example/doc?a=1&b=2", popupUrl(popup));

        // an encoded sign in the page's address stays as it is
        link("htmlview&file_name=" + Uri.encode("50%") + "&url=" + Uri.encode("https://campus.example/doc?q=a%2Bb"));
        // Both the % in the title and the %2B in the page address must come out decoded exactly
        // once, not twice.
        popup = Robolectric.buildActivity(SmartQPopupActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        assertEquals("50%", popup.getTitle().toString());
        assertEquals("https://campus.example/doc?q=a%2Bb", popupUrl(popup));
    }
}
