/*
 * Runs Bootstrapper.start twice with different entry prefixes. It checks that only matching
 * package entries are unpacked and that a bootstrap is no longer required after success. A changed
 * stored package timestamp makes it required again, and the second start replaces the folder's old
 * content.
 */
package com.fenrato.LiveSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.galletro.project26043.AppDriver;
import com.galletro.project26043.ServerTest;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BootstrapperTest extends ServerTest {

    @Test
    public void startUnpacksTheMatchingEntriesAndIsRequiredAgainWhenThePackageChanges() throws Exception {
        AppDriver app = new AppDriver();
        File projectDir = Bootstrapper.getCordovaProjectDir(app.activity);
        Bootstrapper bootstrapper = new Bootstrapper(app.activity);
        // Preset to an exception, so assertNull proves that the callback really ran and reported
        // success.
        Throwable[] result = {new Exception("not finished")};
        assertTrue(bootstrapper.isBootstrapRequired());

        bootstrapper.start(new String[] {"assets/www/plugins/"}, exception -> result[0] = exception);
        app.settle();

        assertNull(result[0]);
        assertTrue(new File(projectDir, "plugins/demo-plugin/demo.js").isFile());
        // index.html does not match the given prefix, so it is not unpacked.
        assertFalse(new File(projectDir, "index.html").exists());
        assertFalse(bootstrapper.isBootstrapRequired());
        // getIndexUrl maps the asset start URL to index.html in the project folder even though
        // that file does not exist yet.
        assertEquals(Uri.fromFile(new File(projectDir, "index.html")).toString(),
                bootstrapper.getIndexUrl("file:///android_asset/www/index.html"));

        // Another package file: required again, and the next start replaces what was there.
        write(projectDir, "stale.js", "");
        // Storing 1 makes the saved package timestamp disagree with the real package file, which
        // isBootstrapRequired is expected to notice.
        PersistenceSettings.persistPackageFileLastModified(app.activity, 1);
        assertTrue(bootstrapper.isBootstrapRequired());
        result[0] = new Exception("not finished");
        bootstrapper.start(new String[] {"assets/www/index.html"}, exception -> result[0] = exception);
        app.settle();

        assertNull(result[0]);
        assertFalse(new File(projectDir, "stale.js").exists());
        assertTrue(new File(projectDir, "index.html").isFile());
        assertFalse(bootstrapper.isBootstrapRequired());
        app.finish();
    }
}
