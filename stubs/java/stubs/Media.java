// Stands in for a provider's media, made in code: silent MPEG-1 Layer III audio (417-byte frames
// FF FB 90 00 then zeros) as progressive MP3, as MPEG-TS (stream type 0x03, PTS, PCR) finite or
// live, as HLS live playlists of TS segments; the TS also carries a 320x180 MPEG-2 video (stream
// type 0x02): one picture a chunk (4.8 a second), with the audio's PTS, each after a sequence and a
// GOP header so that any chunk can start it (pictures without picture data: the stand-in decoder
// takes them as they come); and solid-colour PNG pictures.
package stubs;

import com.sun.net.httpserver.*;
import java.awt.image.*;
import java.io.*;
import java.nio.*;
import java.util.*;
import java.util.function.*;
import javax.imageio.*;

final class Media {
    /** A TS chunk holds 8 frames; an HLS segment 20 chunks (4.18 s). */
    static final int FRAME = 417, FRAMES = 8, SAMPLES = 1152 * FRAMES, RATE = 44100, PER_SEGMENT = 20, PACKETS = 19, CHUNK = 188 * (3 + PACKETS);
    /** Start of the live clock, shared by all channels. */
    static final long EPOCH = System.currentTimeMillis() - 600_000;
    private static final byte[] MP3 = new byte[FRAME];
    private static final byte[] PAT = section(0x00, 0xB0, 0x0D, 0x00, 0x01, 0xC1, 0x00, 0x00, 0x00, 0x01, 0xF0, 0x00);
    private static final byte[] PMT = section(0x02, 0xB0, 0x17, 0x00, 0x01, 0xC1, 0x00, 0x00, 0xE1, 0x00, 0xF0, 0x00, 0x02, 0xE1, 0x01, 0xF0, 0x00, 0x03, 0xE1, 0x00, 0xF0, 0x00);
    /** A sequence header (320x180, square pixels, a 25 fps field that the PTS overrule), a GOP header, an I picture header. */
    private static final byte[] PICTURE = bytes(0, 0, 1, 0xB3, 0x14, 0x00, 0xB4, 0x13, 0xFF, 0xFF, 0xE0, 0x80, 0, 0, 1, 0xB8, 0x00, 0x08, 0x00, 0x40, 0, 0, 1, 0x00, 0x00, 0x0F, 0xFF, 0xF8);
    static { MP3[0] = (byte) 0xFF; MP3[1] = (byte) 0xFB; MP3[2] = (byte) 0x90; }

    private static long frames(long seconds) { return (seconds * RATE + 1151) / 1152; }

    static void mp3(HttpExchange ex, long seconds) throws IOException { serve(ex, "audio/mpeg", FRAME, frames(seconds), i -> MP3); }

    /** A finite MPEG-TS, as replays are. */
    static void ts(HttpExchange ex, long seconds) throws IOException { serve(ex, "video/mp2t", CHUNK, (frames(seconds) + FRAMES - 1) / FRAMES, Media::chunk); }

    /** Index of the live chunk being made now. */
    static long now() { return (System.currentTimeMillis() - EPOCH) * RATE / 1000 / SAMPLES; }

    /** Endless live MPEG-TS from 1 s behind the live edge, at most 2 s ahead of it. */
    static void liveTs(HttpExchange ex) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "video/mp2t");
        ex.sendResponseHeaders(200, 0);
        try (OutputStream out = ex.getResponseBody()) {
            for (long i = now() - 5; ; i++) {
                long wait = EPOCH + i * SAMPLES * 1000 / RATE - 2000 - System.currentTimeMillis();
                if (wait > 0) { out.flush(); Thread.sleep(wait); }
                out.write(chunk(i));
            }
        } catch (InterruptedException | IOException playerGoneOrClosed) { /* the usual end */ }
    }

    /** Sliding playlist of the six last complete segments; path names segment n. */
    static String playlist(LongFunction<String> path) {
        long last = now() / PER_SEGMENT;
        StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:5\n#EXT-X-MEDIA-SEQUENCE:" + (last - 6) + "\n");
        for (long n = last - 6; n < last; n++) b.append(String.format(Locale.ROOT, "#EXTINF:%.6f,\n%s\n", PER_SEGMENT * (double) SAMPLES / RATE, path.apply(n)));
        return b.toString();
    }

    /** Segment n if complete, else false. */
    static boolean segment(HttpExchange ex, long n) throws IOException {
        if (n < 0 || n >= now() / PER_SEGMENT) return false;
        serve(ex, "video/mp2t", CHUNK, PER_SEGMENT, i -> chunk(n * PER_SEGMENT + i));
        return true;
    }

    /** Chunk i: PAT, PMT, a video PES of one picture, an audio PES of 8 frames with PCR. PTS and counters follow from i, the size is fixed. */
    static byte[] chunk(long i) {
        ByteBuffer out = ByteBuffer.allocate(CHUNK);
        packet(out, 0, (int) i, -1, PAT, 0, PAT.length);
        packet(out, 0x1000, (int) i, -1, PMT, 0, PMT.length);
        long pts = (90_000 + i * SAMPLES * 100 / 49) & 0x1FFFFFFFFL;
        byte[] video = pes(0xE0, pts, PICTURE.length);
        System.arraycopy(PICTURE, 0, video, 14, PICTURE.length);
        packet(out, 0x101, (int) i, -1, video, 0, video.length);
        byte[] pes = pes(0xC0, pts, FRAME * FRAMES);
        for (int f = 0; f < FRAMES; f++) System.arraycopy(MP3, 0, pes, 14 + f * FRAME, FRAME);
        for (int off = 0, k = 0; off < pes.length; k++) {
            int n = Math.min(off == 0 ? 176 : 184, pes.length - off);
            packet(out, 0x100, (int) (i * PACKETS + k), off == 0 ? Math.max(0, pts - 9000) : -1, pes, off, n);
            off += n;
        }
        return out.array();
    }

    /** A PES of the stream, its header with the PTS filled in, then room for n bytes. */
    private static byte[] pes(int stream, long pts, int n) {
        byte[] pes = new byte[14 + n];
        byte[] head = {0, 0, 1, (byte) stream, (byte) ((pes.length - 6) >> 8), (byte) (pes.length - 6), (byte) 0x84, (byte) 0x80, 5,
            (byte) (0x21 | (pts >> 29) & 0x0E), (byte) (pts >> 22), (byte) ((pts >> 14) & 0xFE | 1), (byte) (pts >> 7), (byte) ((pts << 1) & 0xFE | 1)};
        System.arraycopy(head, 0, pes, 0, 14);
        return pes;
    }

    private static byte[] bytes(int... values) {
        byte[] out = new byte[values.length];
        for (int i = 0; i < values.length; i++) out[i] = (byte) values[i];
        return out;
    }

    /** A packet: PSI (pid under 0x100) padded after, PES stuffed in the adaptation field. */
    private static void packet(ByteBuffer out, int pid, int cc, long pcr, byte[] data, int off, int n) {
        int stuffing = pid < 0x100 ? 0 : 184 - n;
        out.put((byte) 0x47).put((byte) ((off == 0 ? 0x40 : 0) | pid >> 8)).put((byte) pid).put((byte) ((stuffing > 0 ? 0x30 : 0x10) | cc & 15));
        if (stuffing > 0) out.put((byte) (stuffing - 1));
        if (stuffing > 1) out.put((byte) (pcr >= 0 ? 0x50 : 0));
        if (pcr >= 0) out.put((byte) (pcr >> 25)).put((byte) (pcr >> 17)).put((byte) (pcr >> 9)).put((byte) (pcr >> 1)).put((byte) ((pcr & 1) << 7 | 0x7E)).put((byte) 0);
        while (stuffing > 0 && out.position() % 188 < 188 - n) out.put((byte) 0xFF);
        out.put(data, off, n);
        while (out.position() % 188 != 0) out.put((byte) 0xFF);
    }

    /** Pointer field, section, MPEG-2 CRC. */
    private static byte[] section(int... bytes) {
        byte[] out = new byte[bytes.length + 5];
        int crc = -1;
        for (int i = 0; i < bytes.length; i++) {
            out[i + 1] = (byte) bytes[i];
            crc ^= bytes[i] << 24;
            for (int b = 0; b < 8; b++) crc = crc < 0 ? crc << 1 ^ 0x04C11DB7 : crc << 1;
        }
        for (int i = 0; i < 4; i++) out[bytes.length + 1 + i] = (byte) (crc >>> 24 - 8 * i);
        return out;
    }

    /** A body of count equal chunks, answering "Range: bytes=a-" or "bytes=a-b" with 206. */
    static void serve(HttpExchange ex, String type, long size, long count, LongFunction<byte[]> chunk) throws IOException {
        long total = size * count, from = 0, to = total - 1;
        String range = ex.getRequestHeaders().getFirst("Range");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        boolean partial = range != null && range.matches("bytes=\\d+-\\d*");
        if (partial) {
            String[] r = range.substring(6).split("-", -1);
            from = Long.parseLong(r[0]);
            if (!r[1].isEmpty()) to = Math.min(to, Long.parseLong(r[1]));
            ex.getResponseHeaders().set("Content-Range", from <= to ? "bytes " + from + "-" + to + "/" + total : "bytes */" + total);
            if (from > to) { ex.sendResponseHeaders(416, -1); return; }
        }
        ex.sendResponseHeaders(partial ? 206 : 200, to - from + 1);
        try (OutputStream out = ex.getResponseBody()) {
            for (long pos = from; pos <= to; ) {
                long c = pos / size;
                int skip = (int) (pos - c * size), n = (int) Math.min(size - skip, to - pos + 1);
                out.write(chunk.apply(c), skip, n);
                pos += n;
            }
        }
    }

    /** A PNG of one colour taken from seed. */
    static byte[] png(int width, int height, String seed) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < height; y++) for (int x = 0; x < width; x++) image.setRGB(x, y, seed.hashCode() * 0x9E3779B1 | 0x303030);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
