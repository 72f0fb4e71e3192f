/*
 * Exercises the LiveSync library through the running app: full deploy by token, differential
 * update, cancelling either one, the JSON list of local files, the cordova.js comparison, decoding
 * of app-scheme URLs, the OK alert and the display size. JUnit builds a fresh test object for each
 * test, startApp gives it its own app and project folder, and finishApp shuts the app down.
 */
package com.fenrato.LiveSync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.Display;

import com.fenrato.LiveSync.Tasks.CreateFilesJsonAsyncTask;
import com.galletro.project26043.AppDriver;
import com.galletro.project26043.ServerTest;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CountDownLatch;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncLibraryTest extends ServerTest {

    private AppDriver app;
    private File projectDir;
    /**
     * The preset exception means that a callback which is never called fails assertNull; tests
     * that expect an error overwrite it through the callback.
     */
    private final Throwable[] result = {new Exception("not finished")};

    @Before
    public void startApp() throws Exception {
        app = new AppDriver();
        projectDir = Bootstrapper.getCordovaProjectDir(app.activity);
    }

    @After
    public void finishApp() {
        app.finish();
    }

    @Test
    public void deployDownloadsTheWholeProject() throws Exception {
        write(folder.getRoot(), "projects/T1/index.html", "deployed");
        write(folder.getRoot(), "projects/T1/js/app.js", "app");

        // The test expects the token query parameter to select projects/T1 in the server's folder.
        UiUtils.deployCordovaProject(app.activity, "http://127.0.0.1/account/app?token=T1", exception -> result[0] = exception);
        app.settle();

        assertNull(result[0]);
        assertEquals("deployed", read(new File(projectDir, "index.html")));
        assertEquals("app", read(new File(projectDir, "js/app.js")));
    }

    @Test
    public void deployWithAnUnknownTokenGivesTheServersMessage() throws Exception {
        UiUtils.deployCordovaProject(app.activity, "http://127.0.0.1/account/app?token=nope", exception -> result[0] = exception);
        app.settle();

        // The server's message reaches the callback unchanged as the exception's message.
        assertEquals("Unknown token: nope", result[0].getMessage());
    }

    @Test
    public void updateUnpacksOnlyTheFilesThatDiffer() throws Exception {
        // The token and host come from the app's string resources: token "app".
        write(folder.getRoot(), "projects/app/same.js", "same");
        write(folder.getRoot(), "projects/app/changed.js", "new");
        write(folder.getRoot(), "projects/app/added.js", "added");
        // The old fixed timestamp shows whether same.js gets rewritten: equal content must leave
        // it untouched.
        write(projectDir, "same.js", "same").setLastModified(1000000000000L);
        // changed.js differs in content, so it must come back in the zip, while added.js exists
        // only on the server.
        write(projectDir, "changed.js", "old");

        UiUtils.updateExistingCordovaProject(app.activity, exception -> result[0] = exception);
        app.settle();

        assertNull(result[0]);
        assertEquals(1000000000000L, new File(projectDir, "same.js").lastModified());
        assertEquals("new", read(new File(projectDir, "changed.js")));
        assertEquals("added", read(new File(projectDir, "added.js")));
    }

    @Test
    public void cancellingTheFilesListOrTheDownloadEndsTheSyncWithAnError() throws Throwable {
        write(folder.getRoot(), "projects/app/index.html", "new");
        ThrowingRunnable update = () -> UiUtils.updateExistingCordovaProject(app.activity, exception -> result[0] = exception);
        ThrowingRunnable deploy = () -> UiUtils.deployCordovaProject(app.activity, "http://127.0.0.1/account/app?token=app", exception -> result[0] = exception);
        for (ThrowingRunnable sync : new ThrowingRunnable[] {update, deploy}) {
            // The background thread is held until Cancel has been pressed, so the task can't end first.
            CountDownLatch pressed = new CountDownLatch(1);
            // Occupying the serial executor first puts the sync's background work in the queue
            // behind this task, so the dialog is still open when Cancel is clicked.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { pressed.await(); } catch (InterruptedException e) { } });
            // Reset, so each pass checks only its own result.
            result[0] = null;
            sync.run();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            // Idling the main looper applies the click's effects before the background thread is
            // released.
            shadowOf(Looper.getMainLooper()).idle();
            pressed.countDown();
            app.settle();
            // Both the files-list step of update and the download step of deploy must end with a
            // CancellationException through the callback.
            assertTrue(result[0] instanceof CancellationException);
        }
    }

    @Test
    public void theFilesListLeavesOutExcludedPaths() throws Exception {
        write(projectDir, "www/index.html", "index");
        write(projectDir, "plugins/demo/demo.js", "plugin");
        write(projectDir, "cordova_plugins.js", "list");
        JSONObject[] list = new JSONObject[1];

        // The entries are path prefixes relative to the project folder, and both the plugins
        // folder and the single file are left out.
        new CreateFilesJsonAsyncTask(app.activity, (exception, json) -> list[0] = json,
                new String[] {"plugins/", "cordova_plugins.js"}).execute();
        app.settle();

        JSONArray items = list[0].getJSONArray("Items");
        assertEquals(1, items.length());
        assertEquals("www/index.html", items.getJSONObject(0).getString("Path"));
        CRC32 crc = new CRC32();
        crc.update("index".getBytes(StandardCharsets.UTF_8));
        // Each item's Crc is the CRC-32 of the file's bytes, here of the five bytes of index.
        assertEquals(crc.getValue(), items.getJSONObject(0).getLong("Crc"));
    }

    @Test
    public void theCordovaJsCheckAlertsOnceForAChangedCopyAndNotForAnEqualOne() throws Exception {
        // Three calls but one alert: the call with no project copy of cordova.js shows none, and
        // the repeat call for the same changed copy does not alert again.
        UiUtils.checkCordovaVersion(app.activity, "Cordova", "9.1.0");
        write(projectDir, "cordova.js", "changed").setLastModified(1000000000000L);
        UiUtils.checkCordovaVersion(app.activity, "Cordova", "9.1.0");
        UiUtils.checkCordovaVersion(app.activity, "Cordova", "9.1.0");
        app.settle();
        assertEquals(1, app.dialogs.size());
        assertEquals("Cordova", shadowOf(app.dialogs.get(0)).getTitle());
        assertEquals(Arrays.asList("OK"), AppDriver.buttons(app.dialogs.get(0)));

        try (InputStream asset = app.activity.getAssets().open("www/cordova.js")) {
            // A copy equal to the bundled asset under a new timestamp must raise no alert, so the
            // count stays at one.
            write(projectDir, "cordova.js", new String(asset.readAllBytes(), StandardCharsets.UTF_8)).setLastModified(2000000000000L);
        }
        UiUtils.checkCordovaVersion(app.activity, "Cordova", "9.1.0");
        app.settle();
        assertEquals(1, app.dialogs.size());
    }

    @Test
    public void decodeStripsThePrefixAndPercentEncodingAndRejectsOtherUrls() throws Exception {
        assertEquals("http://127.0.0.1/app?token=T1",
                UrlUtil.decodeUrlFromUrlScheme(app.activity, "project26043://http%3A%2F%2F127.0.0.1%2Fapp%3Ftoken%3DT1"));
        try {
            UrlUtil.decodeUrlFromUrlScheme(app.activity, "http://127.0.0.1/app");
            fail();
        } catch (Exception e) {
            assertEquals("Invalid url: 'http://127.0.0.1/app'. Url must start with prefix: 'project26043:'.", e.getMessage());
        }
    }

    @Test
    public void theOkAlertClosesOnOkAndTheDisplaySizeIsTheDisplays() throws Exception {
        UiUtils.showOkButtonAlert(app.activity, "Title", "Message");
        app.settle();
        AlertDialog dialog = app.dialogs.get(0);
        assertEquals("Message", shadowOf(dialog).getMessage());
        app.press(dialog, "OK");
        // press also settles, so the dismissal has already been applied here.
        assertFalse(dialog.isShowing());

        Display display = app.activity.getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // getDisplaySize is expected to give the same Point that the Display fills in itself.
        assertEquals(size, UiUtils.getDisplaySize(display));
    }
}
