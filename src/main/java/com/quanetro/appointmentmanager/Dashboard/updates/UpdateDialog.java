/*
 * Shows the available update's version name and a bulleted change list in an AlertDialog built
 * from the dialog_update layout. "Download Update" calls DownloadListener.onDownload, while
 * "Later" only closes the dialog.
 */
package com.quanetro.appointmentmanager.Dashboard.updates;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.quanetro.appointmentmanager.R;

public class UpdateDialog {

    public interface DownloadListener {
        void onDownload();
    }

    public static void show(Context context,
                            UpdateInfo info,
                            DownloadListener listener) {

        View view = LayoutInflater.from(context)
                .inflate(R.layout.dialog_update, null);

        TextView txtVersion = view.findViewById(R.id.txtVersion);
        TextView txtChanges = view.findViewById(R.id.txtChanges);

        txtVersion.setText("Version " + info.getVersionName() + " Available");

        StringBuilder sb = new StringBuilder();

        // Each change becomes a "• " line ending in a newline, so an empty list leaves the text
        // blank.
        for (String c : info.getChanges()) {
            sb.append("• ").append(c).append("\n");
        }

        txtChanges.setText(sb.toString());

        // Passing null as the negative listener means the button only dismisses the dialog.
        new AlertDialog.Builder(context)
                .setView(view)
                .setNegativeButton("Later", null)
                .setPositiveButton("Download Update",
                        (d, w) -> listener.onDownload())
                .show();
    }
}
