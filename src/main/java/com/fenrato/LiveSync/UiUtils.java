/*
 * Static helpers for the UI and for starting a project sync. checkCordovaVersion compares the
 * project's cordova.js with the copy bundled in the app assets and alerts through
 * showOkButtonAlert when they differ. It remembers the file's modification time, so an unchanged
 * file is checked only once. getDisplaySize chooses the display size call by API level. The two
 * public sync entry points each pick a cloud address and reset flag, then go through
 * syncCordovaProject, which builds a CloudSync with the bootstrapper's base URL.
 */
package com.fenrato.LiveSync;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Build;
import android.view.Display;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;

public class UiUtils {
	/**
	 * The dialog is not cancelable, so only the OK button closes it.
	 */
	public static void showOkButtonAlert(Context context, String title, String message) {
		AlertDialog dialog = new AlertDialog.Builder(context)
    	.setCancelable(false)
    	.setTitle(title)
    	.setMessage(message)
    	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(final DialogInterface dialog, final int which) {
    			dialog.dismiss();
    		}
    	})
    	.create();
    	dialog.show();
	}

	public static void checkCordovaVersion(final Context context, String title, String cordovaVersion) throws Exception {
		InputStream newCordovaJs = null;
		InputStream projectCordovaJs = null;
		try {
			File localCordovaJsFile = new File(Bootstrapper.getCordovaProjectDir(context), "cordova.js");
			// A missing file, or one whose time matches the stored value, leaves nothing to check.
			if (!localCordovaJsFile.exists() || localCordovaJsFile.lastModified() == PersistenceSettings.getCordovaJsLastModified(context)) {
				return;
			}

			projectCordovaJs = new FileInputStream(localCordovaJsFile);
			newCordovaJs = context.getAssets().open("www/cordova.js");
			if (!FileUtil.fileContentEquals(newCordovaJs, projectCordovaJs)) {
				// The message depends on the package name, as tested by UrlUtil.isIonProject.
				final String alertMessage = UrlUtil.isIonProject(context) ?
						String.format("Your project does not target Apache Cordova %s and might not run properly.", cordovaVersion) :
						"You have modified the target Apache Cordova version for your project but you have not rebuilt it. For your changes to take effect, rebuild and redeploy your project. Otherwise, your app might not run properly.";
				UiUtils.showOkButtonAlert(context, title, alertMessage);
			}
			// either we have alerted the user already or everything is ok - save the modified time
			PersistenceSettings.persistCordovaJsLastModified(context, localCordovaJsFile.lastModified());
		} finally {
			// Each stream is closed in its own try, so a failed close of one still lets the other
			// close.
			if (projectCordovaJs != null) {
				try {
					projectCordovaJs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (newCordovaJs != null) {
				try {
					newCordovaJs.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public static Point getDisplaySize(final Display display) {
		final Point point = new Point();
		// API 13 and above fill the point from getSize; older versions use the width and height
		// getters.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			display.getSize(point);
		} else {
			point.set(display.getWidth(), display.getHeight());
		}
		return point;
	}

    public static void updateExistingCordovaProject(Context context, CloudSync.Callback callback) throws Exception {
        CloudSync.CloudAddress cloudAddress = CloudSync.getCloudAddress(context);
        // Uses the stored cloud address, with the reset flag false.
        syncCordovaProject(context, false, cloudAddress, callback);
    }

    public static void deployCordovaProject(Context context, final String address, CloudSync.Callback callback) throws Exception {
        // URI.create throws IllegalArgumentException for a malformed address string; on success
        // the project is synced with the reset flag true.
        URI serverUri = URI.create(address);
        CloudSync.CloudAddress cloudAddress = new CloudSync.QrCodeUriCloudAddress(serverUri);
        syncCordovaProject(context, true, cloudAddress, callback);
    }

    public static void syncCordovaProject(Context context, boolean resetProject, CloudSync.CloudAddress cloudAddress, CloudSync.Callback callback) throws Exception {
        Bootstrapper.State bootstrapperState = new Bootstrapper.State(context);
        CloudSync cloudSync = new CloudSync(context, bootstrapperState.getBaseUrl(), callback);
        // do not sync /plugins and cordova_plugins.js
        cloudSync.sync(resetProject, cloudAddress, new String[] {"plugins/", "cordova_plugins.js"});
    }
}
