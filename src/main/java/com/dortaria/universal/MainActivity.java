package com.dortaria.universal;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.dortaria.universal.providers.downloads.DownloadedAudio;
import com.dortaria.universal.providers.downloads.DownloadedAudioAdapter;
import com.dortaria.universal.providers.radio.metadata.Metadata;
import com.dortaria.universal.providers.radio.metadata.StreamMetadataReader;
import com.dortaria.universal.util.layout.OutlinedTextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Shows the downloaded episodes, grouped by series, under the radio stream's now-playing title.
 */
public class MainActivity extends Activity {

    private final ArrayList<DownloadedAudio> downloads = new ArrayList<>();
    private DownloadedAudioAdapter adapter;
    private StreamMetadataReader reader;
    // Plays one episode at a time. Package-private so tests can see what plays.
    MediaPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        loadDownloads();
        adapter = new DownloadedAudioAdapter(downloads, new DownloadedAudioAdapter.Listener() {
            @Override
            public void onPlay(DownloadedAudio item) {
                play(item);
            }

            @Override
            public void onDelete(DownloadedAudio item) {
                new File(Uri.parse(item.getUriString()).getPath()).delete();
                downloads.remove(item);
                adapter.refreshSections();
            }
        });
        RecyclerView list = findViewById(R.id.downloads);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(adapter);

        final OutlinedTextView nowPlaying = findViewById(R.id.now_playing);
        reader = new StreamMetadataReader(getString(R.string.stream_url), new StreamMetadataReader.Callback() {
            @Override
            public void onMetadataReceived(final Metadata metadata) {
                // Called on the reader's thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        nowPlaying.setText(metadata.getDisplayTitle());
                    }
                });
            }
        });
        reader.start();
    }

    @Override
    protected void onDestroy() {
        reader.stop();
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    /**
     * Each folder in the app's downloads folder is a series, and each file in it an episode.
     */
    private void loadDownloads() {
        File[] folders = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).listFiles();
        if (folders == null) {
            return;
        }
        for (File folder : folders) {
            // listFiles() gives null for a plain file, which belongs to no series.
            File[] files = folder.listFiles();
            if (files == null) {
                continue;
            }
            for (File file : files) {
                downloads.add(new DownloadedAudio(file.getName(), folder.getName(),
                        Uri.fromFile(file).toString(), file.length(), file.lastModified()));
            }
        }
    }

    private void play(DownloadedAudio item) {
        if (player != null) {
            player.release();
        }
        // create() gives null when the file cannot be played.
        player = MediaPlayer.create(this, Uri.parse(item.getUriString()));
        if (player != null) {
            player.start();
        }
    }
}
