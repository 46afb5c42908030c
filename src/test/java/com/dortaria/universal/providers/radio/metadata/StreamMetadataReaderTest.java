/*
 * Runs StreamMetadataReader against a RadioServer on a free loopback port and collects each
 * Metadata it reports. The tests cover the status pages it polls, titles read inline from an ICY
 * stream along with the icy-* headers, falling back to polling when no metaint header comes, and
 * how quickly stop() ends the worker. The usual path is startReader, then next() to wait for one
 * result. shutDown stops the reader, lets any held stream end and closes the server.
 */
package com.dortaria.universal.providers.radio.metadata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dortaria.universal.RadioServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class StreamMetadataReaderTest {

    /**
     * Sixteen bytes fill exactly one interval at the served metaint of 16, so each AUDIO piece
     * must be followed by a metadata block.
     */
    private static final byte[] AUDIO = new byte[16];

    /**
     * Counted down in shutDown to end a connection held by serveStream, so its server thread need
     * not wait out the full 20 seconds.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private RadioServer server;
    private StreamMetadataReader reader;
    // A queue of each reader's own, so a reader that is stopped cannot mix into the next.
    private BlockingQueue<Metadata> received;

    @After
    public void shutDown() throws IOException {
        reader.stop();
        release.countDown();
        server.stop();
    }

    private void startReader() {
        // Stopping the previous reader lets firstTitle be called several times in one test, each
        // time with a fresh queue.
        if (reader != null) {
            reader.stop();
        }
        final BlockingQueue<Metadata> queue = new LinkedBlockingQueue<>();
        received = queue;
        reader = new StreamMetadataReader(server.streamUrl(), new StreamMetadataReader.Callback() {
            @Override
            public void onMetadataReceived(Metadata metadata) {
                queue.add(metadata);
            }
        });
        reader.start();
    }

    private Metadata next() throws InterruptedException {
        // Waits up to 10 seconds. A null result means nothing arrived, which fails the test.
        Metadata metadata = received.poll(10, TimeUnit.SECONDS);
        assertNotNull("no metadata came", metadata);
        return metadata;
    }

    private String firstTitle() throws InterruptedException {
        startReader();
        return next().getDisplayTitle();
    }

    private static byte[] block(String text) throws IOException {
        byte[] bytes = text.getBytes("UTF-8");
        // The length byte counts 16-byte units, rounded up. For example, 40 text bytes give (40 +
        // 15) / 16 = 3, so 48 bytes follow, the last 8 of them NUL padding.
        int length = (bytes.length + 15) / 16;
        ByteArrayOutputStream block = new ByteArrayOutputStream();
        block.write(length);
        block.write(bytes);
        block.write(new byte[length * 16 - bytes.length]);
        return block.toByteArray();
    }

    /**
     * Serves the stream with a metaint of 16 and other icy-* headers, written piece by piece, and
     * then holds the connection open until the test ends when told to.
     */
    private void serveStream(final boolean hold, final byte[]... pieces) throws IOException {
        // Port 0 lets the system pick a free port, and streamUrl reports that port.
        server = new RadioServer(0) {
            @Override
            protected void stream(OutputStream out) throws Exception {
                out.write(("HTTP/1.0 200 OK\r\nicy-metaint: 16\r\nicy-name: Night Radio\r\n"
                        + "icy-genre: Jazz\r\nicy-br: 128\r\n\r\n").getBytes("UTF-8"));
                for (byte[] piece : pieces) {
                    out.write(piece);
                    out.flush();
                    // Each piece is flushed and then held back for 50 ms, so the pieces reach the
                    // reader as separate writes instead of one burst.
                    Thread.sleep(50);
                }
                if (hold) {
                    release.await(20, TimeUnit.SECONDS);
                }
            }
        };
    }

    @Test
    public void statusPagesAreTriedInOrderAndTheFirstAnswerWins() throws Exception {
        server = new RadioServer(0);
        // Here the title sits nested under icestats.source. The next step uses top-level artist
        // and title fields instead, which the display title joins with " - ".
        server.pages.put("/status-json.xsl", "{\"icestats\":{\"source\":{\"title\":\"Tune\"}}}");
        assertEquals("Tune", firstTitle());
        server.pages.put("/status-json.xsl", "{\"artist\":\"Band\",\"title\":\"Tune\"}");
        assertEquals("Band - Tune", firstTitle());
        // Each page added here wins over those added before it, which shows the polling order:
        // /currentsong, then /7.html, then /status-json.xsl. The HTML is stripped, and the comma
        // inside "Song, Live" stays in the title.
        server.pages.put("/7.html", "<html><body>1,1,14,100,1,128,Song, Live</body></html>");
        assertEquals("Song, Live", firstTitle());
        server.pages.put("/currentsong", "Artist - Song");
        assertEquals("Artist - Song", firstTitle());
    }

    @Test
    public void inlineTitlesComeInOrderWithTheIcyHeadersAndNoRepeats() throws Exception {
        // After the first title comes a zero length byte, meaning no metadata. Then the same title
        // comes again and must not be reported twice. Last comes a title whose apostrophes must
        // stay inside it.
        serveStream(false, AUDIO, block("StreamTitle='Band - First';StreamUrl='';"), AUDIO, new byte[] {0},
                AUDIO, block("StreamTitle='Band - First';"), AUDIO,
                block("StreamTitle='Guns N' Roses - Don't Cry';"), AUDIO);
        startReader();

        Metadata first = next();
        assertEquals("Band - First", first.getDisplayTitle());
        assertEquals("Night Radio", first.getStation());
        assertEquals("Jazz", first.getGenre());
        assertEquals("128", first.getBitrate());
        assertEquals("Guns N' Roses - Don't Cry", next().getDisplayTitle());
        // A second of silence shows that the repeated "Band - First" was not reported again.
        assertNull(received.poll(1, TimeUnit.SECONDS));
    }

    @Test
    public void aStreamWithoutMetaintIsPolledInstead() throws Exception {
        // The status page appears only once the stream has been asked for.
        server = new RadioServer(0) {
            @Override
            protected void stream(OutputStream out) throws Exception {
                pages.put("/currentsong", "Polled - Song");
                out.write("HTTP/1.0 200 OK\r\n\r\n".getBytes("UTF-8"));
            }
        };
        assertEquals("Polled - Song", firstTitle());
    }

    @Test
    public void stopEndsTheWorkerPromptlyWhileItIsBlockedReadingTheStream() throws Exception {
        // Only 8 audio bytes are sent, half an interval, and then the connection is held open, so
        // the worker stays blocked inside a read.
        serveStream(true, new byte[8]);
        startReader();
        // The worker thread is private, so reflection is used to check whether it is alive.
        Field field = StreamMetadataReader.class.getDeclaredField("worker");
        field.setAccessible(true);
        Thread worker = (Thread) field.get(reader);
        Thread.sleep(1000);
        assertTrue(worker.isAlive());

        long start = System.currentTimeMillis();
        reader.stop();
        worker.join(2000);
        assertFalse(worker.isAlive());
        // stop() must unblock that read within 2 seconds instead of waiting for the server's
        // 20-second hold.
        assertTrue(System.currentTimeMillis() - start < 2000);
    }
}
