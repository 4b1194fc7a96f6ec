/*
 * Downloads one fixed MP4 address on the IntentService worker thread into a fixed file under
 * AppConfig.EXT_APP_DIR, and reports on it through a single notification with id NID. One builder
 * is reused and re-posted after each change, so the same notification moves from connecting, to
 * per-chunk progress, to a final success or error text. A percentage bar is shown when the server
 * reports a length; otherwise the megabytes received so far are shown. Only an IOException deletes
 * the partly written file, and the connection is disconnected whenever one was opened.
 */
package calnetix.karaoke.sing.en.service;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import calnetix.karaoke.sing.en.R;
import calnetix.karaoke.sing.en.app.AppConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

public class DownloadVideo extends IntentService {
    private final int NID = 1504;

    public DownloadVideo() {
        super("DownloadVideo");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Lowers the worker thread's priority so the long download yields CPU to the app's
        // foreground work.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
        String uri = "http://media.example/img/Planet_Earth_Amazing_nature_scenery_1080p_HD.mp4";
        NotificationManager nm = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setContentTitle(this.getString(R.string.msg_download_bg_vid));
        builder.setContentText(this.getString(R.string.msg_connecting));
        builder.setSmallIcon(R.drawable.ic_cloud_download_white_24dp);
        builder.setTicker(this.getString(R.string.msg_downloading_bg_vid));
        // Indeterminate bar while connecting, because the size is not known until the response
        // arrives.
        builder.setProgress(0, 0, true);
        // Ongoing keeps the user from swiping the notification away mid-download; every end branch
        // sets it back to false.
        builder.setOngoing(true);
        PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        nm.notify(NID, builder.build());
        HttpURLConnection urlConnection = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(uri);
            urlConnection = (HttpURLConnection) url.openConnection();
            // getResponseCode performs the request, so a failed connection throws here and lands
            // in the IOException handler; any status other than 200 goes to the server-error
            // branch.
            if (urlConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                String contentType = urlConnection.getContentType();
                // A prefix match also accepts values with parameters, such as "video/mp4;
                // codecs=..."; a missing or different type takes the error branch.
                if (contentType != null && contentType.startsWith("video/mp4")) {
                    // getContentLength returns -1 when the server sends no length, which selects
                    // the megabyte display below.
                    int fileLength = urlConnection.getContentLength();
                    int downloaded = 0;
                    double mb = FileUtils.ONE_MB;
                    // Must match the path in delErrorFile; any existing file there is overwritten.
                    File file = new File(AppConfig.EXT_APP_DIR + "bg-video/ekaraoke-bg-video");
                    InputStream inputStream = urlConnection.getInputStream();
                    outputStream = new FileOutputStream(file.getAbsolutePath());
                    byte[] buffer = new byte[1024];
                    int length;
                    if (fileLength == -1) {
                        // Unknown size: show the downloaded amount in MB instead of a percentage
                        while ((length = inputStream.read(buffer)) != -1) {
                            downloaded += length;
                            outputStream.write(buffer, 0, length);
                            // ONE_MB is 1048576, so 3145728 bytes received shows as "3.00MB".
                            float dm = downloaded / (float) mb;
                            builder.setContentText(this.getString(R.string.msg_downloading) + " [" + String.format("%.2f", dm) + "MB]...");
                            nm.notify(NID, builder.build());
                        }
                    } else {
                        while ((length = inputStream.read(buffer)) != -1) {
                            downloaded += length;
                            outputStream.write(buffer, 0, length);
                            // Widening to long keeps downloaded * 100 from overflowing int past
                            // about 21 MB; for example, 512000 of 2048000 bytes gives 51200000 /
                            // 2048000 = 25%.
                            int progress = (int) ((long) downloaded * 100 / fileLength);
                            builder.setProgress(100, progress, false);
                            builder.setContentText(this.getString(R.string.msg_downloading) + " [" + progress + "%]...");
                            nm.notify(NID, builder.build());
                        }
                    }
                    outputStream.flush();
                    outputStream.close();
                    inputStream.close();
                    builder.setOngoing(false);
                    // Zero max with indeterminate false removes the progress bar from the final
                    // notification.
                    builder.setProgress(0, 0, false);
                    builder.setContentText(this.getString(R.string.msg_download_bg_vid_succ));
                    nm.notify(NID, builder.build());
                } else {
                    builder.setOngoing(false);
                    builder.setProgress(0, 0, false);
                    builder.setContentText(this.getString(R.string.msg_download_bg_vid_err));
                    nm.notify(NID, builder.build());
                    Log.d("@karaokeapp", "Download file error: File not found");
                }
            } else {
                builder.setOngoing(false);
                builder.setProgress(0, 0, false);
                builder.setContentText(this.getString(R.string.msg_download_bg_vid_err));
                nm.notify(NID, builder.build());
                Log.d("@karaokeapp", "Download file error: Server error");
            }
        } catch (IOException e) {
            // Any read, write or connect failure removes the partial file so a truncated video is
            // not left behind.
            delErrorFile();
            builder.setOngoing(false);
            builder.setProgress(0, 0, false);
            builder.setContentText(this.getString(R.string.msg_download_bg_vid_err));
            nm.notify(NID, builder.build());
            Log.d("@karaokeapp", "Download file error: Can not connect to server");
            e.printStackTrace();
        } finally {
            // Covers the exception path; closeQuietly ignores null and a stream that was already
            // closed on success.
            IOUtils.closeQuietly(outputStream);
            if (urlConnection != null) urlConnection.disconnect();
        }
    }

    /**
     * Deletes the download target if present; the return value of delete is not checked.
     */
    private void delErrorFile() {
        File file = new File(AppConfig.EXT_APP_DIR + "bg-video/ekaraoke-bg-video");
        if (file.exists()) file.delete();
    }
}
