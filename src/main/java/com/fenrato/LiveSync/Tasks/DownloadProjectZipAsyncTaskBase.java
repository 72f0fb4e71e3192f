/*
 * Downloads from a server URI on a background thread under a cancellable progress dialog, leaving
 * request setup and handling of a successful body to subclasses. doInBackground opens the
 * connection, lets initHttpURLConnection adjust it and reads the status; on HTTP 200 it calls
 * processResponseData, and other statuses become exceptions. Any failure is returned as the task
 * result rather than thrown, so onPostExecute passes it to the callback, or null on success, while
 * a cancel goes to onCancelled with a CancellationException. extractZipData is a protected helper
 * that unpacks a zip body into outputPath and switches the dialog to a determinate size counter.
 */
package com.fenrato.LiveSync.Tasks;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.fenrato.LiveSync.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/**
 * Download project zip asynctask instance.
 *
 */
public abstract class DownloadProjectZipAsyncTaskBase extends ProgressDialogAsyncTask<Void, Throwable> {

    public interface Callback {
        public void onComplete(Throwable exception);
    }

    /**
     * Applies only to establishing the connection.
     */
    private static final int TIMEOUT_MILLIS = 60000;
    private static final int KILOBYTE = 1024;
    private static final int MEGABYTE = 1048576;

    private final  URI uri;
    private final Callback callback;
    /**
     * Running sum of compressed entry sizes, reset at the start of each extractZipData call.
     */
    private int totalBytesRead;

    protected final String outputPath;

    public DownloadProjectZipAsyncTaskBase(Context context, URI uri, String outputPath, Callback callback) {
        super(context);
        this.uri = uri;
        this.outputPath = outputPath;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        progressDialog.setIndeterminate(true);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMessage("Please wait while the latest changes are being retrieved...");
        progressDialog.setCancelable(true);
        progressDialog.setButton(ProgressDialog.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                cancel(true);
            }
        });
        progressDialog.show();
    }

    @Override
    protected Throwable doInBackground(Void... params) {
        HttpURLConnection conn = null;
        try {
            // Checked before and after connecting so that a cancel during setup skips the request;
            // the null returned then goes unused, because onCancelled runs instead of
            // onPostExecute.
            if (isCancelled()) {
                return null;
            }

            conn = createUrlConnection();

            if (isCancelled()) {
                return null;
            }

            processResponse(conn);

            return null;
        }
        catch (Throwable ex) {
            // Catching Throwable turns every failure, errors included, into the result, so the
            // callback always hears about it.
            return ex;
        }
        finally {
            if (conn != null) {
                // Released here on both the success and the failure path, after the response has
                // been fully handled.
                conn.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(Throwable ex) {
        progressDialog.dismiss();
        callback.onComplete(ex);
    }

    @Override
    protected void onCancelled() {
        progressDialog.dismiss();
        callback.onComplete(new CancellationException("Retrieving the latest changes was cancelled."));
    }

    protected abstract void initHttpURLConnection(HttpURLConnection conn) throws Exception;

    protected abstract void processResponseData(HttpURLConnection conn) throws Exception;

    private HttpURLConnection createUrlConnection() throws Exception {
        HttpURLConnection conn = null;
        try {
            URL url = uri.toURL();
            conn = (HttpURLConnection)url.openConnection();

            // Sends the OS release string, e.g. 10 on a device running Android 10.
            conn.addRequestProperty("X-LiveSync-TargetPlatformVersion", Build.VERSION.RELEASE);
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setDoInput(true);

            // Runs after the base settings, so a subclass can add headers or override them.
            this.initHttpURLConnection(conn);

            return conn;
        }
        catch (Exception ex) {
            // Disconnects a half-built connection before rethrowing, so the caller never receives
            // one on failure.
            if (conn != null) {
                conn.disconnect();
            }
            throw ex;
        }
    }

    private void processResponse(HttpURLConnection conn) throws Exception {
        // Fetching the message sends the request and waits for the status line.
        String responseMessage = conn.getResponseMessage();
        switch (conn.getResponseCode()) {
            case HttpURLConnection.HTTP_OK:
                this.processResponseData(conn);
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
                StringBuilder sb = new StringBuilder();
                // the body of an error response is only available through the error stream
                BufferedReader errReader = new BufferedReader(
                        new InputStreamReader(conn.getErrorStream() != null ? conn.getErrorStream() : conn.getInputStream()));
                String line = null;
                while ((line = errReader.readLine()) != null) {
                    sb.append(line);
                }
                String data = sb.toString();

                // A 404 body is expected to be JSON with an errorMessage field; if parsing or the
                // lookup fails, a JSONException is thrown instead.
                JSONObject errData = new JSONObject(data);
                throw new Exception(errData.getString("errorMessage"));
            default:
                // A 500 reply, for example, gives Internal Server Error: HTTP Code: 500.
                throw new Exception(responseMessage + ": HTTP Code: " + conn.getResponseCode());
        }
    }

    protected void extractZipData(HttpURLConnection conn) throws Exception {
        // Content length is -1 when the server does not send it.
        final long length = conn.getContentLength();
        // Above 10 MB (10,485,760 bytes) the dialog counts in MB, otherwise in kB; e.g. a
        // 20,971,520-byte body shows a maximum of 20 MB, and a 512,000-byte body shows 500 kB.
        final boolean formatInMbMode = length > 10*MEGABYTE;
        final int unitBytes = formatInMbMode ? MEGABYTE : KILOBYTE;
        // This method runs on the worker thread, but dialog changes must run on the main thread,
        // hence the posted runnable.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @TargetApi(Build.VERSION_CODES.HONEYCOMB)
            @Override
            public void run() {
                progressDialog.setIndeterminate(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    progressDialog.setProgressNumberFormat("%1d/%2d " + (formatInMbMode ? "MB" : "kB"));
                }
                progressDialog.setMax((int)length / unitBytes);
            }
        });
        totalBytesRead = 0;

        ZipInputStream zipInputStream = null;
        try {
            zipInputStream = new ZipInputStream(conn.getInputStream());
            // The trailing separator keeps a sibling such as /x/out2 from passing the prefix test
            // for the output directory /x/out.
            String outputDirPath = new File(this.outputPath).getCanonicalPath() + File.separator;
            ZipEntry zipEntry;
            while ((zipEntry = zipInputStream.getNextEntry()) != null) {
                Log.v("Telerik", "Unzipping " + zipEntry.getName());
                final File file = new File(this.outputPath, zipEntry.getName());
                // reject entries that would be written outside the output directory
                if (!file.getCanonicalPath().startsWith(outputDirPath)) {
                    // An entry such as ../x.js resolves outside the output directory and stops the
                    // whole extraction here; entries already written stay on disk.
                    throw new Exception("Invalid zip entry: " + zipEntry.getName());
                }
                File parentDir = file.getParentFile();

                // Creates missing parent directories, since a zip may hold files without separate
                // entries for their directories.
                if (!parentDir.exists()) {
                    parentDir.mkdirs();
                }

                FileUtil.extractFile(zipInputStream, false, file.getAbsolutePath());

                // Shifts the entry time by the device zone's offset at that instant, e.g. adding
                // 7,200,000 ms in a zone two hours ahead of UTC.
                file.setLastModified(zipEntry.getTime() + TimeZone.getDefault().getOffset(zipEntry.getTime()));

                zipInputStream.closeEntry();

                // Cancellation is checked once per entry, so the current entry finishes and the
                // files extracted so far remain.
                if (isCancelled()) {
                    return;
                }
                totalBytesRead += zipEntry.getCompressedSize();
                // Progress is kept in the dialog's unit, e.g. 3,145,728 bytes read give 3 in MB
                // mode or 3072 in kB mode.
                final int progress = totalBytesRead / unitBytes;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        // Posted through the main looper, like the dialog setup above.
                        publishProgress(progress);
                    }
                });
            }
        }
        finally {
            if (zipInputStream != null) {
                // Closing the zip stream also closes the connection's input stream beneath it.
                zipInputStream.close();
            }
        }
    }
}
