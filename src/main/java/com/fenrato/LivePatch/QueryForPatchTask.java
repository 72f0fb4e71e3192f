/*
 * Fetches the patch description on a background thread with an HTTP GET. It parses a 200
 * response's JSON "result" object into a PatchVersion. The result and any exception are kept in
 * fields between doInBackground and onPostExecute, which passes them to the Callback on the UI
 * thread.
 */
package com.fenrato.LivePatch;

import android.os.AsyncTask;

import java.net.URI;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

class QueryForPatchTask extends AsyncTask<Void, Void, Void> {

    private final URI uri;
    private final Callback callback;

    private Exception exception;
    private PatchVersion patchVersion;

    /**
     * URI.create throws on a malformed URL here, at construction, before the task is ever
     * executed.
     */
    public QueryForPatchTask(Callback callback, String url) throws Exception {
        uri = URI.create(url);
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpClient client = null;
        try
        {
            HttpGet request = createHttpRequest(uri);

            // The task is checked for cancellation before and after the network call. A cancelled
            // AsyncTask gets onCancelled instead of onPostExecute, so the callback is not invoked.
            if (isCancelled()) {
                return null;
            }

            client = new DefaultHttpClient();
            HttpResponse response = client.execute(request);

            if (isCancelled()) {
                return null;
            }

            processResponse(response);
        }
        catch (Exception e) {
            // Any failure, including a bad status or malformed JSON, is stored here and reported
            // through the callback instead of propagating.
            exception = e;
        }
        finally {
            // Shutting the connection manager down closes the connection, read to the end or not.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        callback.onResult(exception, patchVersion);
    }

    private static HttpGet createHttpRequest(URI uri) throws Exception {
        HttpGet request = new HttpGet();
        request.setURI(uri);
        request.setHeader("Content-type", "application/json");

        return request;
    }

    private void processResponse(HttpResponse response) throws Exception {
        StatusLine responseLine = response.getStatusLine();
        int statusCode = responseLine.getStatusCode();

        switch (statusCode){
            case HttpStatus.SC_OK:
                HttpEntity httpEntity = response.getEntity();
                String jsonContent = EntityUtils.toString(httpEntity);

                JSONObject jsonObject = new JSONObject(jsonContent);
                // A missing "result", "Version" or "DownloadUrl" throws a JSONException.
                // "IsMandatory" is optional and defaults to false.
                JSONObject resultObj = jsonObject.getJSONObject("result");

                patchVersion = new PatchVersion(resultObj.getString("Version"), resultObj.getString("DownloadUrl"), resultObj.optBoolean("IsMandatory"));
                break;
            default:
                // Every status other than 200, including other 2xx codes, becomes an error, for
                // example "Not Found: HTTP Code: 404".
                throw new Exception(responseLine.getReasonPhrase() + ": HTTP Code: " + responseLine.getStatusCode());
        }
    }

    public static interface Callback {
        void onResult(Throwable exception, PatchVersion patchVersion);
    }
}
