/*
 * Downloads the file at downloadUrl into update.apk in the app cache directory while a
 * non-cancelable horizontal progress dialog shows a percentage. Network and file work run on a new
 * thread, and every dialog update and listener callback is posted back to the main looper. Because
 * the dialog is created and shown before the thread starts, download must be called from a thread
 * that can show dialogs.
 */
package com.quanetro.appointmentmanager.Dashboard.updates;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UpdateDownloader {

    public interface DownloadListener {
        void onComplete(File file);
        void onError(Exception e);
    }

    public static void download(Context context,
                                String downloadUrl,
                                DownloadListener listener) {

        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle("Downloading Update");
        dialog.setMessage("Please wait...");
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialog.setCancelable(false);
        dialog.setMax(100);
        dialog.show();

        new Thread(() -> {
            try {
                URL url = new URL(downloadUrl);
                Log.d("Updater", "Downloading: " + downloadUrl);
                HttpURLConnection conn =
                        (HttpURLConnection) url.openConnection();
                conn.connect();
                // The status code is only logged; an error status surfaces as an exception from
                // getInputStream and goes to the error path.
                int responseCode = conn.getResponseCode();
                Log.d("Updater", "HTTP Response = " + responseCode);
                // This is -1 when the server sends no length.
                int fileLength = conn.getContentLength();
                Log.d("Updater", "Content Length = " + fileLength);
                // The fixed name means each download overwrites the previous file.
                File file = new File(context.getCacheDir(), "update.apk");

                // The streams and the connection are also released when a read or write throws.
                try (InputStream input = conn.getInputStream();
                     FileOutputStream output = new FileOutputStream(file)) {

                    byte[] buffer = new byte[4096];
                    long total = 0;
                    int count;

                    while ((count = input.read(buffer)) != -1) {
                        total += count;

                        output.write(buffer, 0, count);

                        // Without a length (chunked or empty response) the bar stays at 0.
                        int progress = fileLength > 0 ? (int) (total * 100 / fileLength) : 0;

                        // ProgressDialog must be changed on the main thread, so each chunk posts
                        // its own captured progress value there.
                        new Handler(Looper.getMainLooper()).post(() ->
                                dialog.setProgress(progress)
                        );
                    }

                    output.flush();
                } finally {
                    conn.disconnect();
                }

                // Runs after the try block has closed the output stream, so file.length reports
                // the full written size.
                new Handler(Looper.getMainLooper()).post(() -> {
                    dialog.dismiss();
                    Log.d("Updater", "Downloaded APK Size = " + file.length());
                    listener.onComplete(file);
                });

            } catch (Exception e) {

                // Also catches failures before streaming starts, such as a bad URL or a failed
                // connect, so the dialog is always dismissed.
                new Handler(Looper.getMainLooper()).post(() -> {
                    dialog.dismiss();
                    listener.onError(e);
                });
            }

        }).start();
    }
}
