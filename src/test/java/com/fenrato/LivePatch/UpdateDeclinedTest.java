/*
 * Pressing No on the update dialog must leave everything as it was: no second dialog, no project
 * folder, no redirect and no stored patch version.
 */
package com.fenrato.LivePatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fenrato.LiveSync.Bootstrapper;
import com.galletro.project26043.AppDriver;
import com.galletro.project26043.ServerTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateDeclinedTest extends ServerTest {

    @Test
    public void noChangesNothing() throws Exception {
        write(folder.getRoot(), "patches/2/index.html", "patched");
        AppDriver app = new AppDriver();

        app.press(app.dialogs.get(0), "No");

        assertEquals(1, app.dialogs.size());
        assertFalse(Bootstrapper.getCordovaProjectDir(app.activity).exists());
        assertEquals(Arrays.asList("file:///android_asset/www/index.html"), app.loadedUrls);
        // An empty string is what Settings gives back while no patch version has been stored.
        assertEquals("", Settings.getLastPatchVersion(app.activity));
        app.finish();
    }
}
