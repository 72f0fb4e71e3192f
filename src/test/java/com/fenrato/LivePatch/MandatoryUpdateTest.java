/*
 * Checks that a patch marked by a .mandatory file in the server's folder gives the app's first
 * dialog the mandatory wording and only a Yes button.
 */
package com.fenrato.LivePatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.galletro.project26043.AppDriver;
import com.galletro.project26043.ServerTest;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MandatoryUpdateTest extends ServerTest {

    @Test
    public void aMandatoryPatchOffersNoNo() throws Exception {
        write(folder.getRoot(), "patches/3/index.html", "patched");
        // The marker's content is empty; the test expects its presence alone to make the patch
        // mandatory.
        write(folder.getRoot(), "patches/3.mandatory", "");
        AppDriver app = new AppDriver();

        AlertDialog dialog = app.dialogs.get(0);
        assertEquals("A mandatory update is available for this application. Do you want to download it now?", shadowOf(dialog).getMessage());
        assertEquals(Arrays.asList("Yes"), AppDriver.buttons(dialog));
        app.finish();
    }
}
