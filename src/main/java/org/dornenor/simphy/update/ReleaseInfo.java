/*
 * Holds one release's details as the feed's raw strings, filled in by setters and read through
 * getters whose names differ from the fields: version is pkgVer, level is pkgRel and update type
 * is severity.
 */
package org.dornenor.simphy.update;

/**
 * One release as the update feed describes it (see UpdateFeedHandler).
 */
public class ReleaseInfo {

    private String pubDate;
    private String pkgVer;
    private String pkgRel;
    private String severity;
    private String message;
    private String minVersionNeeded;
    private String changelog;
    private String updateSizeKB;
    /**
     * Starts as an empty array, so getFiles gives no files until setFiles stores the array it is
     * passed.
     */
    private String[] files = new String[0];

    public void setPubDate(String pubDate) {
        this.pubDate = pubDate;
    }

    public void setPkgVer(String pkgVer) {
        this.pkgVer = pkgVer;
    }

    public void setPkgRel(String pkgRel) {
        this.pkgRel = pkgRel;
    }

    public void setSeverity(String severity) {
        this.severity = severity;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setMinVersionNeeded(String minVersionNeeded) {
        this.minVersionNeeded = minVersionNeeded;
    }

    public void setChangelog(String changelog) {
        this.changelog = changelog;
    }

    public void setUpdateSizeKB(String updateSizeKB) {
        this.updateSizeKB = updateSizeKB;
    }

    public void setFiles(String[] files) {
        this.files = files;
    }

    public String[] getFiles() {
        return files;
    }

    public String getVersion() {
        return pkgVer;
    }

    public String getLevel() {
        return pkgRel;
    }

    public String getUpdateType() {
        return severity;
    }

    public String getPublishedDate() {
        return pubDate;
    }

    public String getUpdateSize() {
        // The size stays text and " KB" is simply appended, so "512" gives "512 KB".
        return updateSizeKB + " KB";
    }

    public String getReleaseNotes() {
        // Joins message and changelog with an HTML line break when both are set, so "Fixes" and
        // "Notes" give "Fixes<br>Notes". If only one is set, that one is returned alone.
        return message == null ? changelog : changelog == null ? message : message + "<br>" + changelog;
    }

    public String getMinimumVersion() {
        return minVersionNeeded;
    }
}
