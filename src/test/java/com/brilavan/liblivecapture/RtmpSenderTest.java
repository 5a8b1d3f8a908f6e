/*
 * Runs RtmpSender's send thread directly against the RTMP server and against a socket that never
 * answers. start() wires a listener that logs each error or info code into events, and sets url
 * and running before starting an RtmpSendThread, so both are in place when the thread starts. One
 * test feeds start-code framed video and ADTS audio through the frame senders and reads the
 * recorded tags back with Flv. The other checks that stop() returns while a connect hangs.
 */
package com.brilavan.liblivecapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RtmpSenderTest {
    /**
     * Appended to by the listener and polled by the test thread.
     */
    final List<String> events = new CopyOnWriteArrayList<>();

    RtmpSender start(String url) {
        RtmpSender sender = new RtmpSender();
        sender.listener = new RtmpSenderListener() {
            public void onRtmpSenderError(int err, int param) { events.add("error " + err); }
            public void onRtmpSenderInfo(int info, int param) { events.add("info " + info); }
        };
        sender.url = url;
        sender.running = true;
        sender.sendThread = new RtmpSendThread(sender);
        sender.sendThread.start();
        return sender;
    }

    static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) values[i];
        return b;
    }

    @Test
    public void publishedFramesArriveBehindTheirSequenceHeaders() throws Exception {
        String stream = "sender" + System.nanoTime();
        RtmpSender sender = start(Flv.URL + "/" + stream);
        // No frames are sent until the listener has reported info 1.
        Flv.await(() -> events.contains("info 1"));
        VideoFrameSender video = new VideoFrameSender(null, sender);
        AudioFrameSender audio = new AudioFrameSender(null, sender);
        long t = System.currentTimeMillis();
        // This first frame holds two units, one behind a 4-byte start code and one behind a 3-byte
        // start code. Both end up in the video header tag, each behind its length, 5 and 4.
        video.onFrame(bytes(0, 0, 0, 1, 0x67, 0x42, 0xC0, 0x1E, 0xDA, 0, 0, 1, 0x68, 0xCE, 0x3C, 0x80), t);
        for (int i = 0; i < 3; i++) {
            // The last byte is i, so each frame can be picked out among the tags.
            video.onFrame(bytes(0, 0, 0, 1, i == 0 ? 0x65 : 0x41, 0x88, i), t + 33 * i);
            // ADTS: AAC LC, 44100 Hz (index 4), one channel, frame length 9
            audio.onFrame(bytes(0xFF, 0xF9, 0x50, 0x40, 0x01, 0x3F, 0xFC, 0x21, i), t + 23 * i);
        }
        // Two header tags plus three video frames and three audio frames make the 8 tags waited
        // for.
        Flv.await(() -> Flv.tags(stream).size() >= 8);
        sender.stop();

        List<byte[]> tags = Flv.tags(stream);
        byte[] audioHeader = tags.stream().filter(tag -> tag[0] == 8).findFirst().get();
        byte[] videoHeader = tags.stream().filter(tag -> tag[0] == 9).findFirst().get();
        assertArrayEquals(bytes(8, 0xAF, 0x00, 0x12, 0x08), audioHeader);
        assertArrayEquals(bytes(9, 0x17, 0, 0, 0, 0, 1, 0x42, 0xC0, 0x1E, 0xFF, 0xE1, 0, 5, 0x67, 0x42, 0xC0, 0x1E, 0xDA,
                1, 0, 4, 0x68, 0xCE, 0x3C, 0x80), videoHeader);
        // The 7-byte ADTS header is dropped from audio tags: after 0xAF 0x01 only the payload
        // 0x21, 2 of the third frame remains.
        assertTrue(tags.stream().anyMatch(tag -> java.util.Arrays.equals(tag, bytes(8, 0xAF, 0x01, 0x21, 2))));
        // In video tags the start code gives way to a 4-byte length, 0 0 0 3 for the three-byte
        // unit 0x65 0x88 0.
        assertTrue(tags.stream().anyMatch(tag -> java.util.Arrays.equals(tag, bytes(9, 0x17, 1, 0, 0, 0, 0, 0, 0, 3, 0x65, 0x88, 0))));
        assertTrue(tags.stream().anyMatch(tag -> java.util.Arrays.equals(tag, bytes(9, 0x27, 1, 0, 0, 0, 0, 0, 0, 3, 0x41, 0x88, 2))));
    }

    @Test
    public void stopDuringAStalledConnectReturns() throws Exception {
        // Port 0 lets the system pick a free port. The socket accepts the connection but never
        // replies, so the connect stalls.
        try (ServerSocket silent = new ServerSocket(0)) {
            RtmpSender sender = start("rtmp://127.0.0.1:" + silent.getLocalPort() + "/live/stream");
            try (Socket accepted = silent.accept()) {
                long began = System.currentTimeMillis();
                // stop() must come back within 5 s, and the listener must report nothing.
                sender.stop();
                assertTrue(System.currentTimeMillis() - began < 5000);
                assertTrue(events.isEmpty());
            }
        }
    }
}
