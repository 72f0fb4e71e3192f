/*
 * Overrides the request setup and response handling of the download base class. The request is a
 * POST whose body is the JSON list, encoded once per connection, and the response goes to the base
 * class's zip extraction.
 */
package com.fenrato.LiveSync.Tasks;

import android.content.Context;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.json.JSONObject;

/**
 * Posts the list of local files as JSON and unpacks the zip of the files that differ into the
 * output path.
 */
public class ComparativeDownloadProjectZipAsyncTask extends DownloadProjectZipAsyncTaskBase {

    private final JSONObject filesJson;

    public ComparativeDownloadProjectZipAsyncTask(Context context, URI uri, JSONObject filesJson, String outputPath, Callback callback) {
        super(context, uri, outputPath, callback);
        this.filesJson = filesJson;
    }

    @Override
    protected void initHttpURLConnection(HttpURLConnection conn) throws Exception {
        // Encoding to bytes first gives the exact length that fixed-length streaming mode needs,
        // and that mode must be set before getOutputStream opens the connection.
        byte[] body = filesJson.toString().getBytes("UTF-8");
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        conn.setFixedLengthStreamingMode(body.length);
        OutputStream outputStream = conn.getOutputStream();
        try {
            outputStream.write(body);
        } finally {
            outputStream.close();
        }
    }

    @Override
    protected void processResponseData(HttpURLConnection conn) throws Exception {
        extractZipData(conn);
    }
}
