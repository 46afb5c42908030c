package com.dortaria.universal.providers.radio.metadata;

import android.text.TextUtils;

/**
 * Immutable record of the song a stream is playing. Any value may be null; channels, bitrate,
 * station, genre and url come from the stream's icy-* headers.
 */
public class Metadata {

    private static final String SEPARATOR = " - ";

    private final String artist;
    private final String title;
    private final String album;
    private final String channels;
    private final String bitrate;
    private final String station;
    private final String genre;
    private final String url;

    public Metadata(String artist, String title, String album, String channels, String bitrate,
                    String station, String genre, String url) {
        this.artist = artist;
        this.title = title;
        this.album = album;
        this.channels = channels;
        this.bitrate = bitrate;
        this.station = station;
        this.genre = genre;
        this.url = url;
    }

    /**
     * Splits "Artist - Title" at the first separator, so "A - B - C" gives artist "A" and title
     * "B - C". Without a separator the whole text is the title and there is no artist.
     */
    public static Metadata fromStreamTitle(String streamTitle, String album, String channels,
                                           String bitrate, String station, String genre, String url) {
        int separator = streamTitle.indexOf(SEPARATOR);
        if (separator < 0) {
            return new Metadata(null, streamTitle.trim(), album, channels, bitrate, station, genre, url);
        }
        return new Metadata(streamTitle.substring(0, separator).trim(),
                streamTitle.substring(separator + SEPARATOR.length()).trim(),
                album, channels, bitrate, station, genre, url);
    }

    public boolean hasArtist() {
        return !TextUtils.isEmpty(artist);
    }

    public boolean hasArtistAndTitle() {
        return hasArtist() && !TextUtils.isEmpty(title);
    }

    /**
     * "Artist - Title" when both are known, else the title alone.
     */
    public String getDisplayTitle() {
        return hasArtistAndTitle() ? artist + SEPARATOR + title : title;
    }

    public String getArtist() {
        return artist;
    }

    public String getTitleWithoutArtist() {
        return title;
    }

    public String getBitrate() {
        return bitrate;
    }

    public String getStation() {
        return station;
    }

    public String getGenre() {
        return genre;
    }
}
