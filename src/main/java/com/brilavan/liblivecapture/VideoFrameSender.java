/*
 * Queues each video frame as a type 1 RtmpPacket on the shared RtmpSender, dropping it when the
 * sender is not running or when isBufferFull finds the backlog too long, which also stops the
 * sender.
 */
package com.brilavan.liblivecapture;

import android.util.Log;

final class VideoFrameSender implements FrameConsumer {
    final LiveRecorder recorder;
    private RtmpSender rtmpSender;

    public VideoFrameSender(LiveRecorder recorder_, RtmpSender s) {
        recorder = recorder_;
        rtmpSender = s;
    }

    @Override
    public final void onFrame(byte[] data, long timestamp) {
        if(!rtmpSender.running || rtmpSender.isBufferFull(timestamp))
            return;

        if (!rtmpSender.packetQueue.offer(new RtmpPacket(rtmpSender, 1, data, timestamp))) {
            Log.e("RtmpSender", "Failed to offer video buffer");
        }
    }
}
