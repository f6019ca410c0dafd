package com.ixviria.app;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads RIFF/WAVE PCM into 16-bit mono samples, for playing synthesised speech and the brand
 * clip through one AudioTrack format.
 */
public final class Wav {

    /** 16-bit mono samples and their rate. */
    public static final class Pcm {
        public final short[] samples;
        public final int rate;

        public Pcm(short[] samples, int rate) {
            this.samples = samples;
            this.rate = rate;
        }
    }

    private Wav() {
    }

    /** The file's samples at the file's own rate; throws when it is not a PCM WAVE file. */
    public static Pcm read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        byte[] head = new byte[12];
        in.readFully(head);
        if (!tag(head, 0).equals("RIFF") || !tag(head, 8).equals("WAVE")) {
            throw new IOException("not a WAVE file");
        }
        int format = 0, channels = 0, rate = 0, bits = 0;
        byte[] chunk = new byte[8];
        while (true) {
            // A file that ends before its data chunk ends here with an EOFException.
            in.readFully(chunk);
            long size = le32(chunk, 4) & 0xffffffffL;
            if (tag(chunk, 0).equals("fmt ")) {
                byte[] fmt = new byte[(int) size];
                in.readFully(fmt);
                format = le16(fmt, 0);
                channels = le16(fmt, 2);
                rate = le32(fmt, 4);
                bits = le16(fmt, 14);
                // WAVE_FORMAT_EXTENSIBLE carries the real format at the start of its sub-format.
                if (format == 0xfffe && size >= 26) {
                    format = le16(fmt, 24);
                }
            } else if (tag(chunk, 0).equals("data")) {
                if (format != 1 || channels < 1 || rate < 1 || bits < 8 || bits > 32 || bits % 8 != 0) {
                    throw new IOException("not integer PCM: format " + format + ", " + bits + " bits");
                }
                return new Pcm(mono(body(in, size), channels, bits / 8), rate);
            } else {
                skip(in, size);
            }
            // Chunks are word aligned: an odd size is followed by one pad byte.
            if ((size & 1) != 0) {
                skip(in, 1);
            }
        }
    }

    /** The file's samples converted to the given rate. */
    public static short[] pcm16Mono(InputStream in, int rate) throws IOException {
        Pcm pcm = read(in);
        return resample(pcm.samples, pcm.rate, rate);
    }

    /** Linear interpolation between neighbouring samples. */
    private static short[] resample(short[] in, int from, int to) {
        if (from == to || in.length == 0) {
            return in;
        }
        short[] out = new short[(int) ((long) in.length * to / from)];
        for (int i = 0; i < out.length; i++) {
            double pos = (double) i * from / to;
            int j = (int) pos;
            int next = Math.min(j + 1, in.length - 1);
            out[i] = (short) Math.round(in[j] + (in[next] - in[j]) * (pos - j));
        }
        return out;
    }

    /** Frames averaged across channels, each sample cut to its top 16 bits. */
    private static short[] mono(byte[] data, int channels, int width) {
        int frames = data.length / (channels * width);
        short[] out = new short[frames];
        int at = 0;
        for (int f = 0; f < frames; f++) {
            int sum = 0;
            for (int c = 0; c < channels; c++, at += width) {
                // 8-bit PCM is unsigned around 128; wider PCM is signed little-endian, whose two
                // highest bytes are the last two.
                sum += width == 1 ? ((data[at] & 0xff) - 128) << 8
                        : (data[at + width - 1] << 8) | (data[at + width - 2] & 0xff);
            }
            out[f] = (short) (sum / channels);
        }
        return out;
    }

    /** The data chunk, or as much of it as the file holds when the header overstates it. */
    private static byte[] body(InputStream in, long size) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        long left = size;
        int n;
        while (left > 0 && (n = in.read(buf, 0, (int) Math.min(buf.length, left))) > 0) {
            out.write(buf, 0, n);
            left -= n;
        }
        return out.toByteArray();
    }

    private static void skip(DataInputStream in, long n) throws IOException {
        byte[] buf = new byte[8192];
        while (n > 0) {
            int step = (int) Math.min(n, buf.length);
            in.readFully(buf, 0, step);
            n -= step;
        }
    }

    private static String tag(byte[] b, int at) {
        return new String(b, at, 4, java.nio.charset.StandardCharsets.US_ASCII);
    }

    private static int le16(byte[] b, int at) {
        return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8;
    }

    private static int le32(byte[] b, int at) {
        return le16(b, at) | le16(b, at + 2) << 16;
    }
}
