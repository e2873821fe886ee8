/*
 * Holds one static helper that builds and shows the about dialog from string resources.
 */
package net.zensalor.android.yapp.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;

import net.zensalor.android.yapp.R;

public class HelpUtils {

    /**
     * Shows the about dialog: the app name and its version name from the package manager.
     */
    public static void showAbout(Activity activity) {
        String versionName;
        try {
            versionName = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package name puts "?" in place of the version instead of failing the
            // dialog.
            versionName = "?";
        }

        // about_message must take two string arguments: the app name first, then the version name.
        new AlertDialog.Builder(activity)
                .setTitle(R.string.about_title)
                .setMessage(String.format(activity.getString(R.string.about_message),
                        activity.getString(R.string.app_name), versionName))
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
