/*
 * On first initialization in the process, this plugin reads an update URL from string resources
 * and queries it in the background. If the returned version differs from the one stored in
 * Settings, it asks the user and, on Yes, bootstraps the packaged plugin files if needed,
 * downloads the patch zip into the same directory, reloads the start page and stores the new
 * version. Once a version is stored, onMessage redirects loads of the start URL to the
 * bootstrapped copy. Every failure is only printed.
 */
package com.fenrato.LivePatch;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;

import com.fenrato.LiveSync.Bootstrapper;
import com.fenrato.LiveSync.RedirectStartPageHelper;
import com.fenrato.LiveSync.ResourceLocator;
import com.fenrato.LiveSync.Tasks.CompleteDownloadProjectZipAsyncTask;
import com.fenrato.LiveSync.Tasks.DownloadProjectZipAsyncTaskBase;

import java.net.URI;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class Plugin extends CordovaPlugin {

    /**
     * Static, so it is shared by all plugin instances in the process and the update check runs at
     * most once per process.
     */
    private static boolean INITIALIZED = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);

        try {
            if (!INITIALIZED) {
                // Set before any work runs, so an exception below still leaves it true and later
                // initialize calls do not retry.
                INITIALIZED = true;

                Context context = cordova.getActivity();
                Resources r = context.getResources();
                // The query URL comes from the string resource named Telerik_LivePatch_Url, found
                // by name at run time.
                String url = r.getString(ResourceLocator.LocateResource(context, "Telerik_LivePatch_Url", "string"));

                checkLiveSyncPatchAvailable(context, this.webView, url);
            }
        } catch (Exception e) {
            processError(e);
        }
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // No JavaScript actions are exposed: every call is rejected with the action name and
        // returns false.
        callbackContext.error("Unknown operation: " + action);
        return false;
    }

    @Override
    public Object onMessage(final String id, final Object data) {
        CordovaActivity ctx = (CordovaActivity) cordova.getActivity();
        String lastPatchVersion = Settings.getLastPatchVersion(ctx);

        // Settings returns "" when no patch was ever stored, so redirection starts only after a
        // first patch has been downloaded and its version saved.
        if(!lastPatchVersion.isEmpty()) {
            try {
                String url = null;
                if (data instanceof String) {
                    url = (String)data;
                }

                if (url != null) {
                    if ("onPageStarted".equals(id)) {
                        // Only a load of the start URL is redirected; other pages load as
                        // requested.
                        if(RedirectStartPageHelper.isStartUrl(url)) {
                            RedirectStartPageHelper.loadBootstrapperStartUrl(ctx, webView);
                        }
                    } else if ("onPageFinished".equals(id)) {
                        RedirectStartPageHelper.processOnPageFinished(url, ctx, webView);
                    }
                }
            } catch (Exception e) {
                processError(e);
            }
        }

        // The message is always passed on to the base class, whether or not a redirect happened.
        return super.onMessage(id, data);
    }

    /**
     * This only has an effect if called before the first initialize; afterwards the flag is
     * already true.
     */
    public void disable() {
        // App can call this to disable running the plugin functionality.
        INITIALIZED = true;
    }

    private static void checkLiveSyncPatchAvailable(final Context context, final CordovaWebView webView, String url) throws Exception {
        QueryForPatchTask queryForPatchTask = new QueryForPatchTask(new QueryForPatchTask.Callback() {
            @Override
            public void onResult(Throwable exception, PatchVersion patchVersion) {
                if (exception != null) {
                    processError(exception);
                }
                else {
                    String lastVersion = Settings.getLastPatchVersion(context);
                    // Versions are compared as plain strings, so any difference prompts, not just
                    // a newer one. With nothing stored, "" differs from every server version.
                    if(!lastVersion.equals(patchVersion.getVersion())) {
                        promptToDownloadLatestPatch(context, webView, patchVersion);
                    }
                }
            }
        }, url);

        queryForPatchTask.execute();
    }

    private static void promptToDownloadLatestPatch(final Context context, final CordovaWebView webView, final PatchVersion patchVersion) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Only Yes starts the download. Declining saves nothing, so the same offer appears
                // again on the next process start.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:
                        downloadLatestPatch(context, webView, patchVersion);
                        break;
                    default:
                        break;
                }
            }
        };

        String formatString = "%s update is available for this application. Do you want to download it now?";
        // For a mandatory patch this yields "A mandatory update is available for this application.
        // ..."; otherwise "An update is available ...".
        String patchText = String.format(formatString, patchVersion.isMandatory() ? "A mandatory" : "An");
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(context)
                .setTitle("Update Available")
                .setMessage(patchText)
                .setPositiveButton("Yes", dialogClickListener);

        // A mandatory patch gets no No button; Yes is the only button offered.
        if(!patchVersion.isMandatory()) {
        alertBuilder.setNegativeButton("No", dialogClickListener);
        }

        alertBuilder.show();
    }

    private static void downloadLatestPatch(final Context context, final CordovaWebView webView, final PatchVersion patchVersion) {
        // The cast needs an Activity; the context passed in is the Cordova activity.
        final Bootstrapper bootstrapper = new Bootstrapper((Activity)context);

        URI uri = URI.create(patchVersion.getDownloadUrl());
        final String version = patchVersion.getVersion();

        try {
            // The patch zip is extracted into the bootstrapper's base directory, the same
            // directory the start page is redirected to.
            final CompleteDownloadProjectZipAsyncTask downloadProjectTask = new CompleteDownloadProjectZipAsyncTask(context, uri, bootstrapper.getBaseUrl(), new DownloadProjectZipAsyncTaskBase.Callback() {
                @Override
                public void onComplete(Throwable exception) {
                    if (exception != null) {
                        processError(exception);
                    }
                    else {
                        try {
                            RedirectStartPageHelper.shouldClearHistory = true;
                            RedirectStartPageHelper.loadBootstrapperStartUrl((CordovaActivity)context, webView);

                            // The version is saved only after the reload call returns without
                            // throwing. A failed reload keeps the old value, so the offer returns
                            // on the next start.
                            Settings.persistLastPatchVersion(context, version);

                        } catch (Exception e) {
                            processError(e);
                        }
                    }
                }
            });

            // The bootstrap must finish before the download, because extraction deletes and
            // recreates the base directory and would wipe files already downloaded.
            if (bootstrapper.isBootstrapRequired()) {
                // Only plugin files and cordova_plugins.js are copied out of the APK; the rest of
                // the web content comes from the patch zip.
                String[] extractPrefixes= {"assets/www/plugins/", "assets/www/cordova_plugins.js"};
                bootstrapper.start(extractPrefixes, new Bootstrapper.Callback() {
                    @Override
                    public void onBootstrapperFinished(Throwable exception) {
                        if (exception != null) {
                            processError(exception);
                        }
                        else {
                            downloadProjectTask.execute();
                        }
                    }
                });
            } else {
                downloadProjectTask.execute();
            }
        } catch (Exception e) {
            processError(e);
        }
    }

    /**
     * Errors are only printed to the stack trace. The user sees nothing, and the flow that failed
     * simply stops.
     */
    private static void processError(Throwable e) {
        e.printStackTrace();
    }
}
