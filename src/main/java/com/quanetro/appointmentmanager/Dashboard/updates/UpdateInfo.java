package com.quanetro.appointmentmanager.Dashboard.updates;

import java.util.ArrayList;

/**
 * What version.json on the update site describes: the newest version and where its APK is.
 */
public class UpdateInfo {

    private int versionCode;
    private String versionName;
    private String apkUrl;
    private ArrayList<String> changes;

    public int getVersionCode() {
        return versionCode;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getApkUrl() {
        return apkUrl;
    }

    public void setApkUrl(String apkUrl) {
        this.apkUrl = apkUrl;
    }

    public ArrayList<String> getChanges() {
        return changes;
    }

    public void setChanges(ArrayList<String> changes) {
        this.changes = changes;
    }
}
