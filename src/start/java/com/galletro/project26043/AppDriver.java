package com.galletro.project26043;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Runs MainActivity under Robolectric as Cordova does, and plays the parts that Robolectric
 * leaves out: it waits for the app's background tasks, runs the main looper, and fires the web
 * view's page-started and page-finished events for each URL that is loaded.
 */
public class AppDriver {

    public final MainActivity activity;
    public final CordovaWebView webView;
    /** Each URL that the web view loaded, in order. */
    public final List<String> loadedUrls = new ArrayList<>();
    /** Each alert dialog that the app showed, in order. */
    public final List<AlertDialog> dialogs = new ArrayList<>();
    /** What the app showed and what was pressed, in order, one line each. */
    public final List<String> shown = new ArrayList<>();
    private final ActivityController<MainActivity> controller;
    private final WebView view;
    private int dialogsSeen = 0;

    public AppDriver() throws Exception {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        view = activity.findViewById(100); // the id CordovaActivity gives its web view
        webView = ((CordovaWebViewEngine.EngineView) view).getCordovaWebView();
        settle();
    }

    /** Runs background tasks and the main looper, round by round, enough rounds for the longest chain of tasks. */
    public void settle() throws Exception {
        for (int round = 0; round < 20; round++) {
            record();
            CountDownLatch latch = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(latch::countDown);
            if (!latch.await(60, TimeUnit.SECONDS)) {
                throw new IllegalStateException("A background task did not end.");
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        record();
    }

    /** Notes a newly loaded URL, firing its page events, then the dialogs shown since the last call. */
    private void record() {
        String url = shadowOf(view).getLastLoadedUrl();
        if (url != null && (loadedUrls.isEmpty() || !url.equals(loadedUrls.get(loadedUrls.size() - 1)))) {
            loadedUrls.add(url);
            shown.add("WebView loads: " + url);
            WebViewClient client = shadowOf(view).getWebViewClient();
            client.onPageStarted(view, url, null);
            shadowOf(Looper.getMainLooper()).idle();
            client.onPageFinished(view, url);
        }
        List<Dialog> shownDialogs = ShadowDialog.getShownDialogs();
        for (Dialog dialog : shownDialogs.subList(dialogsSeen, shownDialogs.size())) {
            if (dialog instanceof AlertDialog) {
                dialogs.add((AlertDialog) dialog);
                shown.add(describe((AlertDialog) dialog));
            }
        }
        dialogsSeen = shownDialogs.size();
    }

    /** The labels of the dialog's visible buttons. */
    public static List<String> buttons(AlertDialog dialog) {
        List<String> result = new ArrayList<>();
        for (Button button : visibleButtons(dialog)) {
            result.add(button.getText().toString());
        }
        return result;
    }

    public static String describe(AlertDialog dialog) {
        ShadowAlertDialog shadow = shadowOf(dialog);
        return "Dialog: " + shadow.getTitle() + " | " + shadow.getMessage() + " | buttons " + buttons(dialog);
    }

    /** Presses the button with the given label, ignoring case, and settles; false when the dialog has none. */
    public boolean press(AlertDialog dialog, String label) throws Exception {
        for (Button button : visibleButtons(dialog)) {
            if (button.getText().toString().equalsIgnoreCase(label)) {
                shown.add("Pressed: " + label);
                button.performClick();
                settle();
                return true;
            }
        }
        return false;
    }

    private static List<Button> visibleButtons(AlertDialog dialog) {
        List<Button> result = new ArrayList<>();
        for (int which : new int[] {DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_NEUTRAL}) {
            Button button = dialog.getButton(which);
            if (button != null && button.getVisibility() == Button.VISIBLE) {
                result.add(button);
            }
        }
        return result;
    }

    public void finish() {
        controller.pause().stop().destroy();
    }
}
