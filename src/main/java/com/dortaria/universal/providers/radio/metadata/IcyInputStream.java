package com.dortaria.universal.providers.radio.metadata;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Hands on only the audio bytes of an ICY stream. After every interval audio bytes the stream
 * carries one length byte (times 16) and that many bytes of metadata, padded with NULs, such as
 * StreamTitle='Artist - Title';StreamUrl='';
 */
public class IcyInputStream extends FilterInputStream {

    // Lazy up to the first "';", so an apostrophe inside the title stays in it.
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)'(?:;|$)", Pattern.DOTALL);

    private final int interval;
    private final String charset;
    private final MetadataListener listener;
    // Audio bytes left before the next metadata block.
    private int remaining;

    public IcyInputStream(InputStream in, int interval, String charset, MetadataListener listener) {
        super(in);
        this.interval = interval;
        this.charset = charset;
        this.listener = listener;
        this.remaining = interval;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == -1 ? -1 : one[0] & 0xff;
    }

    /**
     * Never reads past the next metadata block, so a call returns fewer bytes than asked for
     * whenever a block falls inside the requested range.
     */
    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (remaining == 0) {
            int blockLength = in.read();
            if (blockLength == -1) {
                return -1;
            }
            readMetadata(blockLength * 16);
            remaining = interval;
        }

        int count = in.read(buffer, offset, Math.min(length, remaining));
        if (count > 0) {
            remaining -= count;
        }
        return count;
    }

    private void readMetadata(int length) throws IOException {
        if (length == 0) {
            return;
        }

        byte[] block = new byte[length];
        int done = 0;
        while (done < length) {
            int count = in.read(block, done, length - done);
            if (count == -1) {
                throw new EOFException("Stream ended inside a metadata block");
            }
            done += count;
        }

        // trim() also drops the NUL padding.
        Matcher matcher = STREAM_TITLE.matcher(new String(block, charset).trim());
        if (matcher.find()) {
            Metadata metadata = Metadata.fromStreamTitle(matcher.group(1), null, null, null, null, null, null);
            listener.onMetadataReceived(metadata.getArtist(), metadata.getTitleWithoutArtist(), null);
        }
    }
}
