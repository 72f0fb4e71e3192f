package com.fenrato.LiveSync;

import android.content.Context;

public class ResourceLocator {
	/**
	 * The id of the named resource in the app's package, or 0 when there is none.
	 */
	public static int LocateResource(Context context, String name, String type) {
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
