/*
 * Turns push messages into notifications while keeping this service in the foreground. onCreate
 * stores the service in the static appContext and posts the foreground notification.
 * onHandleIntent then reads the RemoteMessage and userName extras and hands the message to
 * processMessage, which reports the message id and starts MessageCleanupTask. That task calls
 * handleRemoteMessage off the main thread; it picks the title, body and image from the message and
 * calls showNotification. showNotification decodes the texts, fetches the optional image and posts
 * the notification. handleRemoteMessage and showNotification are static, but both depend on
 * onCreate having set appContext first.
 */
package com.evlavel.smartq.service;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.RemoteMessage;

import com.evlavel.smartq.SmartQUtils;


import java.io.BufferedInputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;

import kr.ac.dit.smartcampus.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FireBaseDisplayService extends IntentService {

    /**
     * Static so that the static handleRemoteMessage can reach a Context. It stays null until
     * onCreate runs, and each new service instance overwrites it.
     */
    private static Context appContext;

    public FireBaseDisplayService() {
        super("DisplayService");
    }

    public static void showNotification(Context context, String title, String message, String iconUrl, String nbadge) {

        Log.e("test", "[FCM Title] : " + title);
        Log.e("test", "[FCM Message] : " + message);
        SmartQUtils.setNotifyFlag("Y");
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        String hostName = SmartQUtils.getHostName();
        String channelId = SmartQUtils.getChannelId();
        String channelName = SmartQUtils.getChannelName();

        // The message may be a JSON object whose "msg" field holds the text; for example,
        // {"msg":"Hi%21"} yields "Hi!" after decoding. Text that isn't JSON fails to parse and is
        // kept as is, while JSON without "msg" leaves the message null.
        JSONObject j = null;
        try {
            j = message == null ? null : new JSONObject(message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (j != null) {
            message = j.optString("msg", null);
        }
        // URLDecoder turns "+" into a space, e.g. "a+b%21" becomes "a b!". A missing text stays null.
        try {
            title = title == null ? null : URLDecoder.decode(title, "UTF-8");
            message = message == null ? null : URLDecoder.decode(message, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // On Android 8 and later the channel must exist before notify posts to it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            nm.createNotificationChannel(new NotificationChannel(channelId,  channelName, importance));
        }

        String strUrl = "smartq-dit://" + hostName + "?action=push";
        Uri uri = Uri.parse(strUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setData(uri);
        // Request code 1004 with an identical intent means every notification posted here shares
        // one PendingIntent. FLAG_UPDATE_CURRENT refreshes it instead of creating another;
        // FLAG_IMMUTABLE is required on Android 12 and later targets.
        PendingIntent contentIntent = PendingIntent.getActivity(context,
                1004, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int notiIcon = SmartQUtils.getPushIcon();
        if (notiIcon == 0)
            notiIcon = R.drawable.ic_launcher_background;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(notiIcon)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setDefaults(NotificationCompat.DEFAULT_SOUND)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setContentIntent(contentIntent);


        // The image fetch is a blocking network read, so this path belongs on a worker thread, as
        // in MessageCleanupTask. Any failure here is swallowed, including an unreachable URL or a
        // stream that isn't an image, and the notification is posted as text only.
        Bitmap bitmap;
        if (iconUrl != null) {
            try {
                URL url = new URL(iconUrl);
                URLConnection conn = url.openConnection();
                conn.connect();
                BufferedInputStream bis = new BufferedInputStream(conn.getInputStream());
                bitmap = BitmapFactory.decodeStream(bis);
                bis.close();
                mBuilder
                        .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap))
                        .setLargeIcon(bitmap);
            } catch (Exception e) {

            }
        }
        // The id is the current time in milliseconds plus 100, truncated to int. Posts made at
        // different milliseconds therefore get different ids and stack rather than replace one
        // another.
        nm.notify((int) (System.currentTimeMillis() + 100), mBuilder.build());


    }

    // Uses the notification payload if present, otherwise the data payload.
    public static void handleRemoteMessage(RemoteMessage remoteMessage)
    {

        // Both branches read "image" and "badge" from the data map; only the text keys differ: the
        // notification's title and body versus the data "title" and "message". A message with
        // neither payload is ignored.
        if (remoteMessage.getNotification() != null) {
            String title = remoteMessage.getNotification().getTitle();
            String message = remoteMessage.getNotification().getBody();
            String iconUrl = remoteMessage.getData().get("image");
            String nbadge = remoteMessage.getData().get("badge");

            showNotification(appContext, title, message, iconUrl, nbadge);
        } else if (remoteMessage.getData() != null && remoteMessage.getData().size() > 0) {

            String title = remoteMessage.getData().get("title");
            String message = remoteMessage.getData().get("message");
            String iconUrl = remoteMessage.getData().get("image");
            String nbadge = remoteMessage.getData().get("badge");

            showNotification(appContext, title, message, iconUrl, nbadge);

        }
    }

    private void processMessage(RemoteMessage remoteMessage, String userName) {

        // The id is reported only when present; the notification is shown either way.
        String msg_id = remoteMessage.getMessageId();
        if(msg_id != null) {
            SmartQUtils.sendPushStatus(msg_id);
        }

        // Started with no parameters; the message reaches the task through its constructor.
        new MessageCleanupTask(remoteMessage)
                .execute();
    }

    /**
     * AsyncTask that shows the notification for a FCM message in the background.
     */
    public
    class MessageCleanupTask extends AsyncTask<String, Void, String> {

        public String result;
        RemoteMessage message;
        MessageCleanupTask(RemoteMessage message) {
            this.message = message;
        }

        @Override
        protected String doInBackground(String... params) {

            // doInBackground runs on the AsyncTask worker thread, which keeps the image download
            // inside showNotification off the main thread. The returned result is never assigned
            // here, so it is passed on as null.
            handleRemoteMessage(message);

            return result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            super.onProgressUpdate(values);

        }
    }

    void showForegroundNotification() {
        String strUrl = "smartq-dit://" + SmartQUtils.getHostName() + "?action=push";
        Uri uri = Uri.parse(strUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setData(uri);
        // FLAG_ONE_SHOT lets the pending intent be sent once only.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);

        String channelId = SmartQUtils.getChannelId();
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int notiIcon = SmartQUtils.getPushIcon();
        if (notiIcon == 0)
            notiIcon = R.drawable.ic_launcher_background;


        // Uses appContext, which onCreate assigns just before calling this method.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, channelId)
                .setSmallIcon(notiIcon)
                .setContentTitle("알림")
                .setContentText("메세지가 도착했습니다.")
                .setContentIntent(contentIntent);

        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            mNM.createNotificationChannel(new NotificationChannel(channelId,  SmartQUtils.getChannelName(), importance));
        }

        // The id is the current time truncated to int, so it varies with each service creation.
        startForeground((int) System.currentTimeMillis(), builder.build());

    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        appContext = this;
        SmartQUtils.setAppContext(this);

        showForegroundNotification();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String userName = intent.getStringExtra("userName");
        RemoteMessage remoteMessage = intent.getParcelableExtra("message");
        processMessage(remoteMessage, userName);
    }
}
