/*
 * Immutable record of one downloaded audio file, read by DownloadedAudioAdapter for grouping,
 * sorting and display.
 */
package com.dortaria.universal.providers.downloads;

public class DownloadedAudio {

    private final String title;
    /**
     * Must not be null, because the adapter calls compareToIgnoreCase and toLowerCase on it to
     * sort and group by series.
     */
    private final String seriesTitle;
    private final String uriString;
    /**
     * Treated as bytes by the adapter, which divides by 1024 twice to show megabytes.
     */
    private final long size;
    /**
     * Treated as epoch milliseconds: the adapter sorts newest first on it and formats it with new
     * Date(long).
     */
    private final long modifiedDate;

    public DownloadedAudio(String title, String seriesTitle, String uriString, long size, long modifiedDate) {
        this.title = title;
        this.seriesTitle = seriesTitle;
        this.uriString = uriString;
        this.size = size;
        this.modifiedDate = modifiedDate;
    }

    public String getTitle() {
        return title;
    }

    public String getSeriesTitle() {
        return seriesTitle;
    }

    public String getUriString() {
        return uriString;
    }

    public long getSize() {
        return size;
    }

    public long getModifiedDate() {
        return modifiedDate;
    }
}
