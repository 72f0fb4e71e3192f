/*
 * Starts the app with no patch served and expects no dialog and only the bundled start page to be
 * loaded.
 */
package com.fenrato.LivePatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galletro.project26043.AppDriver;
import com.galletro.project26043.ServerTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatchServerErrorTest extends ServerTest {

    @Test
    public void aServerErrorShowsNothing() throws Exception {
        // No patch in the server's folder: the query answers 404.
        AppDriver app = new AppDriver();

        assertTrue(app.dialogs.isEmpty());
        // There is only the asset URL: no redirect to a patched copy follows when the check fails.
        assertEquals(Arrays.asList("file:///android_asset/www/index.html"), app.loadedUrls);
        app.finish();
    }
}
