/*
 * Helpers for the streaming tests: tags() parses the FLV file the RTMP server writes under
 * rtmp.record.dir, and await() polls a condition until it holds. The tests pair them by waiting
 * until enough tags of a stream are on disk.
 */
package com.brilavan.liblivecapture;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Reads what the loopback RTMP server recorded, and waits for it. */
final class Flv {
    static final String URL = System.getProperty("rtmp.url");
    static final File RECORDS = new File(System.getProperty("rtmp.record.dir"));

    /** The audio (8) and video (9) tags of a recorded stream, each as its type byte then its body. */
    static List<byte[]> tags(String stream) {
        List<byte[]> tags = new ArrayList<>();
        File file = new File(RECORDS, stream + ".flv");
        // A missing file means no tags, so await() conditions can poll before the server has
        // created it.
        if (!file.exists()) return tags;
        byte[] flv;
        try {
            flv = Files.readAllBytes(file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Skips the 13-byte file header and the first back-pointer. Each tag is an 11-byte header,
        // its body and a 4-byte size trailer.
        for (int at = 13; at + 11 <= flv.length; ) {
            // The body size is a 24-bit big-endian value: for example, bytes 00 01 02 give 258.
            int size = (flv[at + 1] & 0xFF) << 16 | (flv[at + 2] & 0xFF) << 8 | (flv[at + 3] & 0xFF);
            // A tag that runs past the end of the file stops the scan, so a file still being
            // written yields only its complete tags.
            if (at + 11 + size > flv.length) break;
            if (flv[at] == 8 || flv[at] == 9) {
                byte[] tag = new byte[size + 1];
                tag[0] = flv[at];
                System.arraycopy(flv, at + 11, tag, 1, size);
                tags.add(tag);
            }
            at += 11 + size + 4;
        }
        return tags;
    }

    static void await(BooleanSupplier condition) throws Exception {
        // Polls every 20 ms for up to 15 s. The condition is always tried at least once, and the
        // deadline is checked only after a failed try.
        for (long end = System.currentTimeMillis() + 15000; !condition.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
        }
    }
}
