/*
 * Serves a folder with CloudServer on port 80 and starts the app through AppDriver. It then either
 * presses a button on each dialog, or runs deploy, update, the cordova.js check and the
 * display-size query in turn, printing each result. The finally block stops the server and
 * finishes the app if it was built, even when a step throws.
 */
package com.galletro.project26043;

import android.app.AlertDialog;
import android.graphics.Point;

import cloud.CloudServer;
import com.fenrato.LiveSync.Bootstrapper;
import com.fenrato.LiveSync.DirectoryWalker;
import com.fenrato.LiveSync.UiUtils;
import com.fenrato.LiveSync.UrlUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: the stand-in server on a folder, and the app under Robolectric, printing
 * what the app shows. Properties: folder (the server's folder), press (yes or no, the dialog
 * button to press), mode=sync with url (an address in the app's URL scheme) for the sync example.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        HttpServer server = CloudServer.start(new File(System.getProperty("folder", "demo")), 80);
        AppDriver app = null;
        try {
            app = new AppDriver();
            if ("sync".equals(System.getProperty("mode"))) {
                sync(app);
            } else {
                run(app, System.getProperty("press", "no"));
            }
        } finally {
            // app stays null when AppDriver's constructor throws, and then only the server needs
            // stopping.
            if (app != null) {
                app.finish();
            }
            server.stop(0);
        }
    }

    private static void run(AppDriver app, String press) throws Exception {
        // The size is read again on every pass, so a dialog shown after a press is handled too; a
        // press that finds no button with that label leaves the dialog as it is and moves on.
        for (int handled = 0; handled < app.dialogs.size(); handled++) {
            app.press(app.dialogs.get(handled), press);
        }
        for (String line : app.shown) {
            System.out.println(line);
        }
    }

    private static void sync(AppDriver app) throws Exception {
        File projectDir = Bootstrapper.getCordovaProjectDir(app.activity);
        String url = System.getProperty("url", "project26043://http%3A%2F%2F127.0.0.1%2Fdemo%3Ftoken%3Dapp");
        String address = UrlUtil.decodeUrlFromUrlScheme(app.activity, url);
        System.out.println("Decoded " + url + " to " + address);

        // The one-element array lets the lambda hand back the exception; it stays null unless the
        // callback reports one, so "done" is also printed when no exception arrives at all.
        Throwable[] result = new Throwable[1];
        UiUtils.deployCordovaProject(app.activity, address, exception -> result[0] = exception);
        app.settle();
        System.out.println("Deploy: " + (result[0] == null ? "done" : result[0].getMessage()));
        Map<String, String> before = files(projectDir);
        System.out.println("Project files: " + before.keySet());

        UiUtils.updateExistingCordovaProject(app.activity, exception -> result[0] = exception);
        app.settle();
        Map<String, String> after = files(projectDir);
        // Removing the entries that match in both path and content leaves only the files the
        // update added or changed.
        after.entrySet().removeAll(before.entrySet());
        System.out.println("Update: " + (result[0] == null ? "files received " + after.keySet() : result[0].getMessage()));

        // Dialogs shown before this point are skipped, so only the alerts from the cordova.js
        // check are printed.
        int dialogs = app.dialogs.size();
        UiUtils.checkCordovaVersion(app.activity, "Cordova version", "9.1.0");
        app.settle();
        for (AlertDialog dialog : app.dialogs.subList(dialogs, app.dialogs.size())) {
            System.out.println("cordova.js check: " + AppDriver.describe(dialog));
        }
        Point size = UiUtils.getDisplaySize(app.activity.getWindowManager().getDefaultDisplay());
        System.out.println("Display size: " + size.x + "x" + size.y);
    }

    /** Each file below the project folder, by its path there, with its content. */
    private static Map<String, String> files(final File projectDir) throws Exception {
        // A TreeMap keeps the paths sorted, so the printed key sets come out in a stable order.
        final Map<String, String> result = new TreeMap<>();
        new DirectoryWalker(new DirectoryWalker.DirectoryWalkerCallback() {
            // Never skipping an entry makes the walk descend into every folder.
            public boolean onBeforeProcess(File file) {
                return true;
            }

            public void doProcess(File file) throws Exception {
                if (file.isFile()) {
                    result.put(projectDir.toPath().relativize(file.toPath()).toString(),
                            new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
                }
            }
        }).execute(projectDir);
        return result;
    }
}
