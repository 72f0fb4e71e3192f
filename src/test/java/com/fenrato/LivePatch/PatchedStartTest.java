/*
 * When the persisted last patch version equals the newest patch the server offers, the app shows
 * no dialog and the start page is redirected to index.html in the Cordova project folder.
 */
package com.fenrato.LivePatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PatchedStartTest extends ServerTest {

    @Test
    public void theStoredVersionAsksNothingAndTheStartPageIsRedirected() throws Exception {
        write(folder.getRoot(), "patches/2/index.html", "patched");
        // Persisting before AppDriver is built means the check on start already sees version 2 as
        // installed.
        Settings.persistLastPatchVersion(RuntimeEnvironment.getApplication(), "2");
        AppDriver app = new AppDriver();

        assertTrue(app.dialogs.isEmpty());
        File patchedStartPage = new File(Bootstrapper.getCordovaProjectDir(app.activity), "index.html");
        // There are two loads: first the asset start page that Cordova opens, then the redirect to
        // the project folder's index.html.
        assertEquals(Arrays.asList("file:///android_asset/www/index.html", Uri.fromFile(patchedStartPage).toString()), app.loadedUrls);
        // History is cleared only after a download.
        assertFalse(shadowOf((WebView) app.activity.findViewById(100)).wasClearHistoryCalled());
        app.finish();
    }
}
