/*
 * Disables the LivePatch plugin before the app starts, then checks that no update dialog appears
 * and that the plugin's execute rejects the check action with an error result.
 */
package com.fenrato.LivePatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galletro.project26043.AppDriver;
import com.galletro.project26043.ServerTest;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginCallsTest extends ServerTest {

    @Test
    public void disableStopsTheCheckAndExecuteAnswersUnknownOperation() throws Exception {
        write(folder.getRoot(), "patches/2/index.html", "patched");
        // The test expects disabling through this separate instance to reach the instance Cordova
        // creates at startup as well.
        new Plugin().disable();
        AppDriver app = new AppDriver();
        assertTrue(app.dialogs.isEmpty());

        final PluginResult[] result = new PluginResult[1];
        // The subclass captures the result instead of sending it on to the web view.
        CallbackContext callbackContext = new CallbackContext("LivePatch1", app.webView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result[0] = pluginResult;
            }
        };
        Plugin plugin = (Plugin) app.webView.getPluginManager().getPlugin("LivePatch");
        assertFalse(plugin.execute("check", new JSONArray(), callbackContext));
        assertEquals(PluginResult.Status.ERROR.ordinal(), result[0].getStatus());
        // getMessage returns the message JSON-encoded, hence the quotes around it.
        assertEquals("\"Unknown operation: check\"", result[0].getMessage());
        app.finish();
    }
}
