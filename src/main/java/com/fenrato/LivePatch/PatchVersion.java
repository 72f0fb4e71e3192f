/*
 * Holds one patch offer read from the update server: its version string, the URL of its zip, and
 * whether the prompt may be declined.
 */
package com.fenrato.LivePatch;

class PatchVersion {
    private String version;
    private String downloadUrl;
    private boolean mandatory;

    PatchVersion(String version, String downloadUrl, boolean mandatory) {
        this.version = version;
        this.downloadUrl = downloadUrl;
        this.mandatory = mandatory;
    }

    public String getVersion() {
        return version;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public boolean isMandatory() {
        return mandatory;
    }
}
