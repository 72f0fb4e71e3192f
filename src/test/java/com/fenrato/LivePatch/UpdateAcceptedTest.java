/*
 * Serves patches 1 and 2, presses Yes on the update dialog and checks what lands in the Cordova
 * project folder: the newest patch's index.html and the plugin files, but no cordova.js. It also
 * checks the start page redirect, the stored version and the cleared history.
 */
package com.fenrato.LivePatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.WebView;

import com.fenrato.LiveSync.Bootstrapper;
import com.galletro.project26043.AppDriver;
import com.galletro.project26043.ServerTest;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateAcceptedTest extends ServerTest {

    @Test
    public void yesUnpacksPluginsAndPatchAndLoadsThePatchedStartPage() throws Exception {
        write(folder.getRoot(), "patches/1/index.html", "old");
        // With two patches the higher number is expected to win, so index.html must read patched
        // and not old.
        write(folder.getRoot(), "patches/2/index.html", "patched");
        AppDriver app = new AppDriver();

        AlertDialog dialog = app.dialogs.get(0);
        assertEquals("Update Available", shadowOf(dialog).getTitle());
        assertEquals("An update is available for this application. Do you want to download it now?", shadowOf(dialog).getMessage());
        assertEquals(Arrays.asList("Yes", "No"), AppDriver.buttons(dialog));

        app.press(dialog, "Yes");

        File projectDir = Bootstrapper.getCordovaProjectDir(app.activity);
        assertEquals("patched", read(new File(projectDir, "index.html")));
        assertTrue(new File(projectDir, "plugins/demo-plugin/demo.js").isFile());
        assertTrue(new File(projectDir, "cordova_plugins.js").isFile());
        assertFalse(new File(projectDir, "cordova.js").exists());
        String patchedStartPage = Uri.fromFile(new File(projectDir, "index.html")).toString();
        assertEquals(Arrays.asList("file:///android_asset/www/index.html", patchedStartPage), app.loadedUrls);
        // The accepted version is persisted, so a later start with the same server asks nothing,
        // as PatchedStartTest shows.
        assertEquals("2", Settings.getLastPatchVersion(app.activity));
        // RedirectStartPageHelper clears history on the first finished page once
        // shouldClearHistory is set, which the test expects the download to do.
        assertTrue(shadowOf((WebView) app.activity.findViewById(100)).wasClearHistoryCalled());
        app.finish();
    }
}
