/*
 * Reads the app's custom URL scheme prefix from a string resource and uses it to turn an incoming
 * scheme URL into the URL it carries, along with two checks of which app variant is running.
 */
package com.fenrato.LiveSync;

import android.content.Context;

import java.net.URLDecoder;

public class UrlUtil {

	private static String protocolPrefix = null;

	public static String decodeUrlFromUrlScheme(final Context context, final String urlFromUrlScheme) throws Exception {
		if (!urlFromUrlScheme.startsWith(getProtocolPrefix(context))) {
			throw new Exception("Invalid url: '" + urlFromUrlScheme + "'. Url must start with prefix: '" + getProtocolPrefix(context) + "'.");
		}

		String url = urlFromUrlScheme.substring(getProtocolPrefix(context).length());
		if (url.startsWith("//")) {
			url = url.substring("//".length());
		}
		// Decodes only when an encoded :// is present, in either letter case.
		if (url.toUpperCase().contains("%3A%2F%2F")) {
			url = URLDecoder.decode(url, "UTF-8");
		}
        return url;
	}

	public static String getProtocolPrefix(Context context) throws Exception {
		// The value is cached in a static field after the first lookup, so later calls with any
		// context get the same prefix.
		if (protocolPrefix == null) {
			int resourceId = context.getResources().getIdentifier("Telerik_LiveSync_CustomUrlSchemePrefix", "string", context.getPackageName());
			// getIdentifier returns 0 when no such resource exists.
			if (resourceId == 0) {
				throw new Exception("Telerik_LiveSync_CustomUrlSchemePrefix string resource not defined.");
			}

			protocolPrefix = context.getResources().getString(resourceId);
		}
		return protocolPrefix;
	}

    public static boolean isCordovaProject(Context context) throws Exception {
        return getProtocolPrefix(context).equalsIgnoreCase("icenium:");
    }

	public static boolean isIonProject(final Context context) throws Exception {
		final String packageName = context.getPackageName();
		return packageName.equals("com.fenrato.NativeScript") || packageName.equals("com.fenrato.AppBuilder");
	}
}
