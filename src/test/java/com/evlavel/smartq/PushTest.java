/*
 * Delivers Firebase messages to the app's two messaging services and reads back what
 * NotificationManager posted. receive starts FireBaseMessagingService with the message as intent
 * extras, and shown maps each posted title to its text; a missing title becomes the string "null".
 * The tests cover notification payloads, data payloads whose message field may hold JSON, and the
 * fallback noti fields. They also cover a new-token intent that is stored and registered with
 * PortalServer, and FireBaseDisplayService, which reports receipt and decodes plus signs and
 * percent escapes.
 */
package com.evlavel.smartq;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.evlavel.smartq.service.FireBaseDisplayService;
import com.evlavel.smartq.service.FireBaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.config.AppConfig;
import portal.PortalServer;

/** Push messages and the push token. */
public class PushTest extends ShellTest {

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /**
     * Takes arguments as alternating keys and values, all stored as strings.
     */
    private static Bundle message(String... keysAndValues) {
        Bundle message = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            message.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return message;
    }

    /** Delivers a message the way Google Play services starts the app's messaging service. */
    private void receive(Bundle message) throws InterruptedException {
        Thread.sleep(5); // notification ids come from the clock in milliseconds
        Intent intent = new Intent(app, FireBaseMessagingService.class).putExtras(message);
        // create followed by startCommand(0, 1) runs onCreate and onStartCommand as a real start
        // would.
        Robolectric.buildService(FireBaseMessagingService.class, intent).create().startCommand(0, 1);
        idle();
    }

    private static String title(Notification notification) {
        // String.valueOf turns a missing title into the string "null", which the tests use as a
        // map key.
        return String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    private static String text(Notification notification) {
        CharSequence text = notification.extras.getCharSequence(Notification.EXTRA_TEXT);
        // Keeps a missing text as null, so assertNull can tell it apart from the string "null".
        return text == null ? null : text.toString();
    }

    /** Posted notifications, title to text. */
    private Map<String, String> shown() {
        // Titles must be unique within a test, since a repeated title would overwrite the earlier
        // entry.
        Map<String, String> shown = new HashMap<String, String>();
        for (Notification notification : notifications()) {
            shown.put(title(notification), text(notification));
        }
        return shown;
    }

    @Test
    public void receivedMessagesPostNotificationsOnTheAppChannel() throws Exception {
        // The first message is a notification payload under gcm.notification keys. The second is a
        // data payload whose message is JSON, and that JSON's msg field becomes the text.
        receive(message("gcm.notification.title", "Notice", "gcm.notification.body", "Exam today"));
        receive(message("title", "Library", "message", "{\"msg\":\"Book due\"}"));

        assertEquals(2, notifications().size());
        assertEquals("Exam today", shown().get("Notice"));
        assertEquals("Book due", shown().get("Library"));
        Notification posted = notifications().get(0);
        assertEquals(AppConfig.deepLinkHost, posted.getChannelId());
        NotificationChannel channel = ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel(AppConfig.deepLinkHost);
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
        // Receiving a message sets the notify flag to "Y".
        assertEquals("Y", SmartQUtils.getNotifyFlag());
        // Tapping the notification opens the app's deep link with action=push.
        assertEquals("smartq-dit://dit?action=push", shadowOf(posted.contentIntent).getSavedIntent().getDataString());
    }

    @Test
    public void dataMessagesFallBackToNotiFieldsOnlyWithoutTitleAndMessage() throws Exception {
        // With neither title nor message present, notiTitle and notiMsg are used.
        receive(message("notiTitle", "Fallback", "notiMsg", "plain text"));
        // Once message is present, notiTitle is ignored, so the title is missing and shown files
        // this entry under "null".
        receive(message("message", "Only message", "notiTitle", "unused"));
        // JSON without a msg field leaves the text null, just as a title with no message field
        // does.
        receive(message("title", "No msg field", "message", "{\"body\":\"x\"}"));
        receive(message("title", "No message"));

        assertEquals(4, notifications().size());
        assertNull(shown().get("No message"));
        assertEquals("plain text", shown().get("Fallback"));
        assertEquals("Only message", shown().get("null"));
        assertTrue(shown().containsKey("No msg field"));
        assertNull(shown().get("No msg field"));
    }

    @Test
    public void newTokenIsStoredAndRegisteredWithThePortal() throws Exception {
        // After this setup, PortalServer is expected to hold the token under the ANDROID_ID value
        // set here.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev-7");
        // ACTION_NEW_TOKEN with a token extra is how the messaging service receives a refreshed
        // token.
        Intent intent = new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).setClass(app, FireBaseMessagingService.class).putExtra("token", "token-7");
        Robolectric.buildService(FireBaseMessagingService.class, intent).create().startCommand(0, 1);

        // The token is stored by the time startCommand returns, while registration with
        // PortalServer arrives later, hence await.
        assertEquals("token-7", SmartQUtils.getFcmToken());
        await(() -> PortalServer.pushToken("dev-7") != null);
        assertEquals("token-7", PortalServer.pushToken("dev-7"));
    }

    @Test
    public void displayServiceReportsPushStatusAndNotifies() throws Exception {
        // The body is form-encoded; plus signs and percent escapes are decoded before display.
        Bundle message = message("google.message_id", "msg-1", "gcm.notification.title", "Bus", "gcm.notification.body", "Leaves+at+9%21");
        Intent intent = new Intent(app, FireBaseDisplayService.class).putExtra("message", new RemoteMessage(message));
        ServiceController<FireBaseDisplayService> service = Robolectric.buildService(FireBaseDisplayService.class, intent).create();
        // create alone must already post a foreground notification on the app channel.
        assertEquals(AppConfig.deepLinkHost, shadowOf(service.get()).getLastForegroundNotification().getChannelId());
        service.startCommand(0, 1);
        // google.message_id is the id reported to PortalServer as received.
        await(() -> PortalServer.pushReceived("msg-1") && shown().containsKey("Bus"));
        assertTrue(PortalServer.pushReceived("msg-1"));
        assertEquals("Leaves at 9!", shown().get("Bus"));

        // Notification ids come from the millisecond clock, so the sleep keeps Shuttle from
        // replacing the Bus notification checked below.
        Thread.sleep(5);
        message = message("gcm.notification.title", "Shuttle", "gcm.notification.body", "{\"msg\":\"Stop+2\"}");
        service.withIntent(new Intent(app, FireBaseDisplayService.class).putExtra("message", new RemoteMessage(message))).startCommand(0, 2);
        await(() -> shown().containsKey("Shuttle"));
        assertEquals("Stop 2", shown().get("Shuttle"));
        assertEquals("Leaves at 9!", shown().get("Bus"));
        Notification bus = notifications().stream().filter(n -> title(n).equals("Bus")).findFirst().get();
        // The content intent must be created with FLAG_IMMUTABLE.
        assertTrue((shadowOf(bus.contentIntent).getFlags() & PendingIntent.FLAG_IMMUTABLE) != 0);

        // a title with no body, and no icon stored yet
        Thread.sleep(5);
        // Stored icon zero means none is chosen, yet the notification must still carry a small
        // icon.
        SmartQUtils.setPushIcon(0);
        service.withIntent(new Intent(app, FireBaseDisplayService.class).putExtra("message", new RemoteMessage(message("gcm.notification.title", "Ferry")))).startCommand(0, 3);
        await(() -> shown().containsKey("Ferry"));
        assertNull(shown().get("Ferry"));
        assertNotNull(notifications().stream().filter(n -> title(n).equals("Ferry")).findFirst().get().getSmallIcon());
    }
}
