/*
 * Downloads a file from a URL into the public Downloads folder through the system DownloadManager,
 * running as a foreground IntentService. Callers build the start intent with newIntent, which
 * packs the cookie, URL and file name as extras. onHandleIntent unpacks them on the worker thread
 * and passes them to startDownload. That method decodes the name, rejects names that resolve
 * outside Downloads, and removes any file already at that path. It then enqueues the request with
 * the cookie header and saves the download id in preferences. onCreate posts the foreground
 * notification before any intent is handled.
 */
package com.evlavel.smartq.service;

import android.app.DownloadManager;
import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.evlavel.smartq.SmartQUtils;


import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import kr.ac.dit.smartcampus.R;

import app.config.AppConfig;

public class DownloadService extends IntentService {

    /**
     * The extra keys derive from this prefix, so newIntent and onHandleIntent must build the same
     * strings, including the "_cookie" suffix written inline in both.
     */
    private static final String ACTION_DOWNLOAD = "com.spartons.androiddownloadmanager_DownloadSongService_Download";
    private static final String KEY_URL = ACTION_DOWNLOAD + "_path";
    private static final String KEY_DESTINATION = "com.spartons.androiddownloadmanager_DownloadSongService_Destination_path";
    /**
     * Fetched on the first startDownload and reused for later intents handled by the same service
     * instance.
     */
    private DownloadManager downloadManager;
    /**
     * Assigned in onCreate before showForegroundNotification runs, because that method builds its
     * notification with this context.
     */
    Context context;

    public DownloadService() {
        super("DownloadSongService");
    }


    public static Intent newIntent(Context context, String cookie, String url,
                                   String destinationPath) {
        Intent intent = new Intent(context, DownloadService.class)
                .putExtra(ACTION_DOWNLOAD + "_cookie", cookie)
                .putExtra(KEY_URL, url)
                .putExtra(KEY_DESTINATION, destinationPath);
        return intent;
    }

    /**
     * Does nothing when no file exists at the path.
     */
    public static void deleteOldFile(String destinationPath) {
        File existFile = new File(destinationPath);
        if (existFile.exists()) {
            existFile.delete();
        }
    }

    private void startDownload(String cookie, String url, String fileName) {

        Toast.makeText(DownloadService.this, "다운로드를 시작합니다.", Toast.LENGTH_SHORT).show();

        if (null == downloadManager) {
            downloadManager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        }

        Uri downloadUri = Uri.parse(url);
        DownloadManager.Request request = new DownloadManager.Request(downloadUri);

        // 파일명을 Decode 해준다.
        String destinationPath = fileName;
        // Decoding comes before the directory check so that an encoded name such as "%2E%2E%2Fa"
        // is checked as "../a". If UTF-8 decoding throws, the undecoded name is used.
        try {
            destinationPath = URLDecoder.decode(fileName, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        File downloadDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // For example, "../x" resolves to a sibling of Downloads and fails the check. The method
        // then returns without enqueuing anything; only the start toast has been shown.
        if (!isInsideDirectory(downloadDir, new File(downloadDir, destinationPath))) {
            return;
        }

        request.addRequestHeader("cookie", cookie);
        request.setTitle(destinationPath);
        request.setDescription("다운로드 중 입니다 ...");

        // Built by plain concatenation so that it names the same file that
        // setDestinationInExternalPublicDir targets below.
        deleteOldFile(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOWNLOADS) + "/" + destinationPath);
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, destinationPath);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);

        long downloadId = downloadManager.enqueue(request);
        // Saved as the id's decimal string; each new download overwrites the previous value.
        SmartQUtils.Prefs.putPref(AppConfig.downloadIdPref, "" + downloadId);
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links. Appending the separator to
     * base means the target must lie strictly below it, so the folder itself (an empty name) and a
     * sibling such as "Downloads2" both fail. Any IOException counts as outside.
     */
    private static boolean isInsideDirectory(File base, File target) {
        try {
            String basePath = base.getCanonicalPath();
            String targetPath = target.getCanonicalPath();
            return targetPath.startsWith(basePath + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    void showForegroundNotification() {

        String strUrl = "smartq-dit://" + SmartQUtils.getHostName() + "?action=push";
        Uri uri = Uri.parse(strUrl);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.setData(uri);

        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);

        String channelId = SmartQUtils.getChannelId();
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        int notiIcon = SmartQUtils.getPushIcon();
        if (notiIcon == 0)
            notiIcon = R.drawable.ic_launcher_background;

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(notiIcon)
                .setContentTitle("알림")
                .setContentText("다운로드를 진행 중입니다.")
                .setAutoCancel(true)
                .setSound(alarmSound)
                .setContentIntent(contentIntent);


        NotificationManager mNM = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // On Android 8 and later the channel must exist before startForeground posts to it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            mNM.createNotificationChannel(new NotificationChannel(channelId,  SmartQUtils.getChannelName(), importance));
        }

        startForeground(1, builder.build());

    }


    @Override
    public void onCreate()
    {
        super.onCreate();
        context = this;
        SmartQUtils.setAppContext(this);

        showForegroundNotification();

    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String cookie = intent.getStringExtra(ACTION_DOWNLOAD + "_cookie");
        String url = intent.getStringExtra(KEY_URL);
        String destinationPath = intent.getStringExtra(KEY_DESTINATION);

        startDownload(cookie, url, destinationPath);
    }
}
