/*
 * Builds a JSON manifest of every non-excluded file under the project directory, walking it on a
 * background thread while an indeterminate, cancellable progress dialog is shown. Each file
 * becomes an object holding its relative path, a UTC modification stamp and the CRC32 of its
 * content, and is appended to the Items array. The finished result, or the exception caught on the
 * way, goes to the callback from onPostExecute. A cancel instead reaches the callback from
 * onCancelled, with a CancellationException and no result.
 */
package com.fenrato.LiveSync.Tasks;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.fenrato.LiveSync.DirectoryWalker;
import com.fenrato.LiveSync.Bootstrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public class CreateFilesJsonAsyncTask extends ProgressDialogAsyncTask<Void, JSONObject> {

    private final File rootDir;
    private final String[] excludePrefixes;
    /**
     * Filled only inside doInBackground, where the walker callbacks append to it.
     */
    private JSONArray items;
    /**
     * Set only when the background work throws, and then the result is null, so exactly one of the
     * two values handed to the callback is non-null.
     */
    private Exception exception;
    private final Callback callback;

    public CreateFilesJsonAsyncTask(Context context, CreateFilesJsonAsyncTask.Callback callback, String[] exclude) throws Exception {
        super(context);
        this.callback = callback;
        this.excludePrefixes = exclude;
        rootDir = Bootstrapper.getCordovaProjectDir(this.context);
    }

    public interface Callback {
        public void onComplete(Throwable exception, JSONObject result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Building files list...");
        progressDialog.setCancelable(true);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling makes the walker hooks see isCancelled() and sends completion through
                // onCancelled instead of onPostExecute.
                cancel(true);
            }
        });
        progressDialog.show();
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        try {
            JSONObject result = new JSONObject();

            result.put("Version", 1);
            // When the key is absent, accumulate stores the plain string, just as put would.
            result.accumulate("CrcType", "CRC32");

            items = new JSONArray();

            DirectoryWalker directoryWalker = new DirectoryWalker(new DirectoryWalker.DirectoryWalkerCallback() {
                public boolean onBeforeProcess(File file) throws IOException {
                    // The root itself has no relative path, so it is always let through.
                    if (!file.getPath().equals(rootDir.getPath())) {
                        // Strips the root plus its separator, e.g. root /a/www and file
                        // /a/www/js/x.js give js/x.js. A directory named plugins does not match
                        // the prefix plugins/, but each file under it, such as plugins/p.js, does.
                        String relativePath = file.getPath().substring(rootDir.getPath().length()+1);
                        return !isCancelled() && !isExcluded(relativePath);
                    }
                    return true;
                }

                public void doProcess(File file) throws Exception {
                    if (file.isFile()) {
                        String relativePath = file.getPath().substring(rootDir.getPath().length()+1);
                        if (!isExcluded(relativePath)) {
                            JSONObject item = new JSONObject();
                            item.put("Path", relativePath);
                            // The stamp is 14 digits, from year down to second, formatted in UTC
                            // so it does not depend on the device time zone.
                            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
                            sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                            String modified = sdf.format(file.lastModified());
                            item.put("Modified", modified);
                            item.put("Crc", calcCrc(file));
                            items.put(item);
                            // Reports the running count of collected items.
                            publishProgress(0, items.length());
                        }
                    }
                }
            });
            directoryWalker.execute(rootDir);

            result.putOpt("Items", items);

            // Reports the final count once the walk has finished.
            publishProgress(items.length());

            return result;
        } catch (Exception ex) {
            exception = ex;
            return null;
        }
    }

    @Override
    protected void onPostExecute(JSONObject result) {
        progressDialog.dismiss();
        callback.onComplete(exception, result);
    }
    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
        callback.onComplete(new CancellationException("Building files list was cancelled."), null);
    }

    private boolean isExcluded(String path) {
        // Plain prefix match on the relative path, and the first hit wins; an empty exclude array
        // excludes nothing.
        for (String prefix: this.excludePrefixes) {
            if (path.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the file in 1024-byte chunks; getValue returns the unsigned 32-bit checksum as a long,
     * which is 0 for an empty file. The stream is closed even when a read throws.
     */
    private static long calcCrc(File file) throws Exception {
        FileInputStream inputStream = null;
        try {
            inputStream = new FileInputStream(file);

            byte[] buf = new byte[1024];
            int bytesRead;
            CRC32 crc32 = new CRC32();
            while ((bytesRead = inputStream.read(buf)) != -1) {
                crc32.update(buf, 0, bytesRead);
            }
            return crc32.getValue();
        }
        finally {
            if (inputStream != null) {
                inputStream.close();
            }
        }
    }
}
