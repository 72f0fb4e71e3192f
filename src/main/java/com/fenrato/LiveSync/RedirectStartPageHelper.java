package com.fenrato.LiveSync;

import org.apache.cordova.Config;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;

public class RedirectStartPageHelper {

	/**
	 * Set after a patch is downloaded: the next finished page clears the web view's history.
	 */
	public static boolean shouldClearHistory = false;

	/**
	 * Whether the url is the app's launch URL from config.xml, which CordovaActivity has read.
	 */
	public static boolean isStartUrl(String url) {
		return Config.getStartUrl().equals(url);
	}

	/**
	 * Loads the patched copy of the start page. The load is posted: called from a page event, a
	 * load at once would re-create Cordova's plug-ins while it is still handing them that event.
	 */
	public static void loadBootstrapperStartUrl(CordovaActivity activity, final CordovaWebView webView) throws Exception {
		final String indexUrl = new Bootstrapper(activity).getIndexUrl(Config.getStartUrl());
		webView.getView().post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(indexUrl);
			}
		});
	}

	public static void processOnPageFinished(String url, CordovaActivity activity, CordovaWebView webView) {
		if (shouldClearHistory) {
			shouldClearHistory = false;
			webView.clearHistory();
		}
	}
}
