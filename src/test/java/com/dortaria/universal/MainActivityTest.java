/*
 * Runs MainActivity under Robolectric against real files in the app's downloads folder and checks
 * the list it builds, playback, deletion and the now-playing title. Before each test, writeNews
 * writes two News episodes. Each test then calls start() to set up the activity and get its list,
 * and finish destroys the activity. Rows.shown lays the list out and reads back each row's text
 * for the assertions.
 */
package com.dortaria.universal;

import static com.dortaria.universal.Rows.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private ActivityController<MainActivity> controller;
    private File news1;
    private File news2;

    /**
     * Writes a 1024-byte file under a folder named after the series, since loadDownloads takes
     * each folder as a series. mkdirs lets a second episode reuse that folder. The modified time
     * is set after the file is closed, because writing would change it again, and the tests rely
     * on it for order.
     */
    private static File episode(String series, String name, long modified) throws IOException {
        File folder = new File(RuntimeEnvironment.getApplication()
                .getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), series);
        folder.mkdirs();
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(new byte[1024]);
        out.close();
        file.setLastModified(modified);
        return file;
    }

    @Before
    public void writeNews() throws IOException {
        // The times 1000000 and 2000000 make news-2 the newer episode, so it is the one listed
        // first.
        news1 = episode("News", "news-1.mp3", 1000000);
        news2 = episode("News", "news-2.mp3", 2000000);
    }

    private RecyclerView start() {
        // setup() runs create, start and resume, so loadDownloads has already read the files from
        // writeNews and the stream reader has been started.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        return controller.get().findViewById(R.id.downloads);
    }

    @After
    public void finish() {
        // Destroying runs onDestroy, which stops the reader and releases any player, so no reader
        // thread runs on into the next test.
        controller.destroy();
    }

    @Test
    public void aLoneSeriesShowsItsEpisodesNewestFirst() {
        // With only one series, the header starts expanded, marked "-", and its episodes are
        // listed below it, newest first.
        assertEquals(Arrays.asList("News 2 odc. -", "news-2.mp3", "news-1.mp3"), shown(start()));
    }

    @Test
    public void twoSeriesShowCollapsedUntilAHeaderIsTapped() throws IOException {
        // music is newer than both News episodes but still comes first, so the headers follow the
        // series names, ignoring case, and not the dates.
        episode("music", "music-1.mp3", 3000000);
        RecyclerView list = start();
        assertEquals(Arrays.asList("music 1 odc. \u2630", "News 2 odc. \u2630"), shown(list));

        // Row 1 is the News header, and tapping it expands only that series.
        list.getChildAt(1).performClick();
        assertEquals(Arrays.asList("music 1 odc. \u2630", "News 2 odc. -", "news-2.mp3", "news-1.mp3"), shown(list));
    }

    @Test
    public void aTapOnARowOrItsPlayButtonPlaysThatEpisode() {
        // Every data source gets empty media info, so ShadowMediaPlayer accepts the files and
        // MediaPlayer.create returns a player instead of null.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo();
            }
        });
        RecyclerView list = start();
        // Row 0 is the expanded header, so row 1 is news-2, and here the row itself is tapped.
        list.getChildAt(1).performClick();
        ShadowMediaPlayer first = shadowOf(controller.get().player);
        assertEquals(ShadowMediaPlayer.State.STARTED, first.getState());
        assertEquals(DataSource.toDataSource(controller.get(), Uri.fromFile(news2)), first.getDataSource());

        list.getChildAt(2).findViewById(R.id.download_play).performClick();
        // END shows that play() released the first player before creating the second one.
        assertEquals(ShadowMediaPlayer.State.END, first.getState());
        assertEquals(DataSource.toDataSource(controller.get(), Uri.fromFile(news1)),
                shadowOf(controller.get().player).getDataSource());
    }

    @Test
    public void deleteRemovesTheFileAndItsRowAndTheLastOneItsHeader() {
        RecyclerView list = start();
        // Row 1 is news-2, so its file must be gone and the header must now count one episode.
        list.getChildAt(1).findViewById(R.id.download_delete).performClick();
        assertFalse(news2.exists());
        assertEquals(Arrays.asList("News 1 odc. -", "news-1.mp3"), shown(list));

        list.getChildAt(1).findViewById(R.id.download_delete).performClick();
        // Deleting the last episode removes its header as well, leaving no rows.
        assertEquals(Arrays.asList(), shown(list));
    }

    @Test
    public void showsTheTitleNowPlayingOnTheStreamSetting() throws Exception {
        // The stream setting points at port 8000 of this machine.
        RadioServer server = new RadioServer(8000);
        // Only this page is served, and every other path gets 404, so the title can come from
        // nowhere else.
        server.pages.put("/currentsong", "Artist - Song");
        start();
        TextView nowPlaying = controller.get().findViewById(R.id.now_playing);
        // The title arrives through runOnUiThread, so the main looper is idled after each wait.
        // 100 rounds of 100 ms give it about 10 seconds.
        for (int i = 0; i < 100 && nowPlaying.getText().length() == 0; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The server is stopped before the assertion, so port 8000 is freed even when the title
        // never came.
        server.stop();
        assertEquals("Artist - Song", nowPlaying.getText().toString());
    }
}
