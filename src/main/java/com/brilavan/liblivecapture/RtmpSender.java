/*
 * Java side of the native RTMP client loaded from rtmpjni. packetQueue, which the frame senders
 * fill, and sendThread, created by startRecord, both live on this object. sendPacket routes a
 * packet to the native AVC or AAC send by type. stop clears running and the queue, aborts the
 * native side and waits for sendThread to end.
 */
package com.brilavan.liblivecapture;

import android.util.Log;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RtmpSender {
    private final String tag = "RtmpSender";
    native final int _init();
    native final int _connect(String url);
    native final int _send_aac(byte[] data, long timestamp);
    native final int _send_avc( byte[] data, long timestamp);
    native final void _release();
    private native void _abort();

    RtmpSenderListener listener;
    private long maxBufferMs = 30000;
    boolean running;

    BlockingQueue<RtmpPacket> packetQueue = new LinkedBlockingQueue<>();
    Thread sendThread;
    String url;

    static {
        System.loadLibrary("rtmpjni");
    }

    // 1 = video (avc), 2 = audio (aac)
    final int sendPacket(RtmpPacket packet) {
        int ret = 0;
        if (packet.type == 1) {
            ret = _send_avc(packet.data, packet.timestamp);
        } else if (packet.type == 2) {
            ret = _send_aac(packet.data, packet.timestamp);
        }
        // Any other type sends nothing and returns 0.
        return ret;
    }

    final void _clearQueue() {
        packetQueue.clear();
    }

    public final void stop() {
        running = false;
        packetQueue.clear();
        _abort();

        try {
            sendThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures the backlog as the gap from the oldest queued packet's timestamp, skipped when that
     * is 0. Past maxBufferMs it reports SENDER_SENDTOOSLOW_ERROR and clears running, after which
     * both frame senders drop every frame until the next startRecord sets running again.
     */
    final boolean isBufferFull(long timestamp) {
        RtmpPacket prevPacket = packetQueue.peek();
        if (prevPacket == null || prevPacket.timestamp == 0)
            return false;

        if (timestamp - prevPacket.timestamp > maxBufferMs) {
            Log.e(tag, "Max buf reached, Allow: " + maxBufferMs + "ms Current:" + (timestamp - prevPacket.timestamp) + "ms");
            if (listener != null)
                listener.onRtmpSenderError(LiveRecorder.SENDER_SENDTOOSLOW_ERROR, 0);

            running = false;
            return true;
        }
        return false;
    }
}
