/*
 * Stores and reads the last installed patch version in a private SharedPreferences file. The read
 * returns "" when nothing was saved, which Plugin treats as no patch installed.
 */
package com.fenrato.LivePatch;

import android.content.Context;
import android.content.SharedPreferences;

class Settings {

    private static final String LivePatchPreferencesName = "LivePatchPreferences";
    private static final String LastLivePatchVersion = "Telerik_LivePatch_lastVersion";

    public static void persistLastPatchVersion(Context context, String buildVersion) {
        SharedPreferences pref = context.getSharedPreferences(LivePatchPreferencesName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(LastLivePatchVersion, buildVersion);
        // commit writes synchronously, so the value is on disk before persistLastPatchVersion
        // returns.
        editor.commit();
    }

    public static String getLastPatchVersion(Context context) {
        SharedPreferences pref = context.getSharedPreferences(LivePatchPreferencesName, Context.MODE_PRIVATE);
        String lastVersion = pref.getString(LastLivePatchVersion, "");

        return lastVersion;
    }
}
