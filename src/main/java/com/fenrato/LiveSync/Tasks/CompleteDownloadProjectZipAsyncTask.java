package com.fenrato.LiveSync.Tasks;

import android.content.Context;

import java.net.HttpURLConnection;
import java.net.URI;

/**
 * Downloads the whole project zip with a GET and unpacks it into the output path.
 */
public class CompleteDownloadProjectZipAsyncTask extends DownloadProjectZipAsyncTaskBase {

    public CompleteDownloadProjectZipAsyncTask(Context context, URI uri, String outputPath, Callback callback) {
        super(context, uri, outputPath, callback);
    }

    @Override
    protected void initHttpURLConnection(HttpURLConnection conn) throws Exception {
        conn.setRequestMethod("GET");
    }

    @Override
    protected void processResponseData(HttpURLConnection conn) throws Exception {
        extractZipData(conn);
    }
}
