/*
 * Finds out whether a newer app version is published by trying each configured version URL in
 * order on a new background thread and keeping the first JSON reply that downloads and parses.
 * downloadVersion does the fetch and parse. check compares the result's versionCode with the
 * installed package's version code and reports through UpdateListener. Each callback runs on that
 * background thread, not the main thread, so listeners must switch threads before touching views.
 */
package com.quanetro.appointmentmanager.Dashboard.updates;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateChecker {

    /**
     * Exactly one of these methods is called per check call.
     */
    public interface UpdateListener {
        void onUpdateAvailable(UpdateInfo info);
        void onNoUpdate();
        void onError(Exception e);
    }

    /**
     * Returns at once; all network and package work happens on the started thread.
     */
    public static void check(Context context, UpdateListener listener) {

        new Thread(() -> {

            UpdateInfo updateInfo = null;
            Exception lastException = null;

            // downloadVersion either returns a value or throws, so the loop stops at the first URL
            // that succeeds and moves on only after an exception.
            for (String url : UpdateConfig.VERSION_URLS) {
                try {
                    Log.d("Updater", "Trying URL: " + url);

                    updateInfo = downloadVersion(url);

                    if (updateInfo != null) {
                        Log.d("Updater", "SUCCESS: " + url);
                        break;
                    }

                } catch (Exception ex) {
                    lastException = ex;
                    Log.e("Updater", "FAILED: " + url, ex);
                }
            }

            // If all URLs failed
            if (updateInfo == null) {
                // Gets the exception from the last URL that failed; it would be null only if
                // VERSION_URLS were empty.
                listener.onError(lastException);
                return;
            }

            try {
                PackageInfo pInfo = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0);

                // getLongVersionCode exists only from Android P; older releases fall back to the
                // int versionCode field.
                long currentVersion = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        ? pInfo.getLongVersionCode()
                        : pInfo.versionCode;
                Log.d("Updater", "Current Version: " + currentVersion);
                Log.d("Updater", "Server Version: " + updateInfo.getVersionCode());
                // A server version equal to or lower than the installed one counts as no update.
                if (updateInfo.getVersionCode() > currentVersion) {
                    listener.onUpdateAvailable(updateInfo);
                } else {
                    listener.onNoUpdate();
                }

            } catch (Exception e) {
                Log.e("Updater", "Version Compare Failed", e);

                listener.onError(e);
            }

        }).start();
    }

    /**
     * Throws on a connection failure, an HTTP error status, malformed JSON or a missing key such
     * as versionCode, apkFile or changes, which makes check try the next URL.
     */
    private static UpdateInfo downloadVersion(String url) throws Exception {

        URL urlObj = new URL(url);

        HttpURLConnection conn = (HttpURLConnection) urlObj.openConnection();
        // Each limit is 5000 ms: one for connecting and one between reads.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);

        StringBuilder json = new StringBuilder();

        // The reader and the connection are also released when reading throws.
        try (BufferedReader reader =
                     new BufferedReader(new InputStreamReader(conn.getInputStream()))) {

            String line;

            while ((line = reader.readLine()) != null) {
                // readLine drops line breaks, which does not affect the JSON parse.
                json.append(line);
            }
        } finally {
            conn.disconnect();
        }

        JSONObject obj = new JSONObject(json.toString());

        UpdateInfo info = new UpdateInfo();

        info.setVersionCode(obj.getInt("versionCode"));
        info.setVersionName(obj.getString("versionName"));

        // APK file is resolved relative to the version file's location
        String baseUrl = url.substring(0, url.lastIndexOf('/') + 1);
        info.setApkUrl(baseUrl + obj.getString("apkFile"));

        JSONArray changes = obj.getJSONArray("changes");

        ArrayList<String> list = new ArrayList<>();

        for (int i = 0; i < changes.length(); i++) {
            list.add(changes.getString(i));
        }

        info.setChanges(list);

        return info;
    }
}
