package compat;

import android.app.NotificationChannel;

/**
 * Builds the notification channel the app posts on (API 26 and later).
 */
public abstract class ChannelFactory {
    public static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
