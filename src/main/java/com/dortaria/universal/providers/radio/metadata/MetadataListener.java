package com.dortaria.universal.providers.radio.metadata;

/**
 * Receives each song that IcyInputStream finds in the stream. Values may be null or blank.
 */
public interface MetadataListener {
    void onMetadataReceived(String artist, String title, String album);
}
