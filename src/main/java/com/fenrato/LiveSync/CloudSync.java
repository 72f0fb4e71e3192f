package com.fenrato.LiveSync;

import android.content.Context;
import android.content.res.Resources;

import com.fenrato.LiveSync.Tasks.ComparativeDownloadProjectZipAsyncTask;
import com.fenrato.LiveSync.Tasks.CompleteDownloadProjectZipAsyncTask;
import com.fenrato.LiveSync.Tasks.CreateFilesJsonAsyncTask;
import com.fenrato.LiveSync.Tasks.DownloadProjectZipAsyncTaskBase;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URIUtils;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CloudSync {

    /**
     * The %s is the app root path. For root "/app" this gives
     * "/app/mist/MobilePackage/files/Android".
     */
    private static final String PATH_FORMAT = "%s/mist/MobilePackage/files/Android";

    private final String outputPath;
    private final Callback callback;
    private final Context context;
    /**
     * Kept in a field because the JSON task's callback reads it later, after sync has returned.
     */
    private URI cloudAddressUri;

    public static interface CloudAddress {
        URI getUri() throws URISyntaxException;
    }

    public static CloudAddress getCloudAddress(Context context) throws Exception {
        CloudAddress result = null;
        if (UrlUtil.isIonProject(context)) {
            String strUrl = PersistenceSettings.getAppQrCode(context);
            if (strUrl.isEmpty()) {
                throw new Exception("Cannot find your project in the cloud. Verify that you have built and synchronized your latest changes with the cloud.");
            }

            URI uri = URI.create(strUrl);
            result = new QrCodeUriCloudAddress(uri);
        } else
        {
            result = new ResourceLocatorCloudAddress(context);
        }

        return result;
    }

    public static class ResourceLocatorCloudAddress implements CloudAddress {
        private final Context context;

        public ResourceLocatorCloudAddress(Context context) {
            this.context = context;
        }

        @Override
        public URI getUri() throws URISyntaxException {
            URI result = null;
            Resources r = context.getResources();
            String token = null;
            // A result of 0 means the resource was not found. getUri then returns null when either
            // the token or Host resource is missing.
            int resource = ResourceLocator.LocateResource(context, "LiveSyncToken", "string");
            if (resource!=0) {
                token = r.getString(resource);

                String host;
                String scheme;
                String path;
                resource = ResourceLocator.LocateResource(context, "Host", "string");
                if (resource!=0) {
                    String[] hostParts = r.getString(resource).split("://");
                    scheme = hostParts[0];
                    String[] hostInfo = hostParts[1].split("/", 2);
                    host = hostInfo[0];
                    path = hostInfo.length == 2 ? hostInfo[1] : "";
                    result = createUri(token, scheme, host, path);
                }
            }

            return result;
        }
    }

    public static class QrCodeUriCloudAddress implements CloudAddress {
        private URI uri;

        public QrCodeUriCloudAddress(URI uri) {
            this.uri = uri;
        }

        @Override
        public URI getUri() throws URISyntaxException {
            String scheme = uri.getScheme();
            String host = uri.getHost();
            String query = uri.getQuery();

            // The token is everything after the first '=': query "token=abc" gives "abc", but
            // "a=1&token=abc" gives "1&token=abc".
            String liveSyncTokenKey = query.substring(query.indexOf('=') + 1);
            // getPath() keeps its leading slash, for example "/app", which becomes the start of
            // the formatted path.
            return createUri(liveSyncTokenKey, scheme, host, uri.getPath());
        }
    }

    public static interface Callback {
        void onCloudSyncComplete(Throwable exception);
    }

    public CloudSync(Context context, String outputPath, Callback callback) {
        this.outputPath = outputPath;
        this.context = context;
        this.callback = callback;
    }

    public void sync(boolean resetProject, CloudAddress cloudAddress, String[] excludePrefixes) throws Exception {
        DownloadProjectZipAsyncTaskBase.Callback downloadCallback = new DownloadProjectZipAsyncTaskBase.Callback() {
            @Override
            public void onComplete(Throwable exception) {
                CloudSync.this.callback.onCloudSyncComplete(exception);
            }
        };

        // The address is resolved synchronously, so its exceptions reach the caller of sync before
        // any task starts.
        cloudAddressUri = cloudAddress.getUri();
        if (resetProject) {
            // A reset downloads the whole project zip without looking at local files.
            CompleteDownloadProjectZipAsyncTask completeDownloadTask = new CompleteDownloadProjectZipAsyncTask(context, cloudAddressUri, outputPath, downloadCallback);
            completeDownloadTask.execute();
        } else {
            // Local files not under excludePrefixes are listed as JSON. The comparative download
            // starts only if that listing succeeds; otherwise its error goes straight to the
            // callback.
            CreateFilesJsonAsyncTask createJsonTask = new CreateFilesJsonAsyncTask(context, new CreateFilesJsonAsyncTask.Callback() {
                @Override
                public void onComplete(Throwable exception, JSONObject jsonObject) {
                    if (exception != null) {
                        CloudSync.this.callback.onCloudSyncComplete(exception);
                    } else {
                        ComparativeDownloadProjectZipAsyncTask updateFilesTask = new ComparativeDownloadProjectZipAsyncTask(CloudSync.this.context, cloudAddressUri, jsonObject, outputPath, downloadCallback);
                        updateFilesTask.execute();
                    }
                }
            }, excludePrefixes);
            createJsonTask.execute();
        }
    }

    private static URI createUri(String token, String scheme, String host, String appRootPath) throws URISyntaxException {
        List<NameValuePair> qparams = new ArrayList<NameValuePair>();
        qparams.add(new BasicNameValuePair("token", token));

        // Port -1 means none is written into the URI. The token is form-encoded as UTF-8, and no
        // fragment is added.
        return URIUtils.createURI(scheme, host, -1, String.format(PATH_FORMAT, appRootPath), URLEncodedUtils.format(qparams, "UTF-8"), null);
    }
}
