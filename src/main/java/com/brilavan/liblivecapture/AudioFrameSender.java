/*
 * Queues each audio frame as a type 2 RtmpPacket on the shared RtmpSender, dropping it when the
 * sender is not running or when isBufferFull finds the backlog too long, which also stops the
 * sender.
 */
package com.brilavan.liblivecapture;

import android.util.Log;

final class AudioFrameSender implements FrameConsumer {
    final LiveRecorder recorder;
    private RtmpSender rtmpSender;

    public AudioFrameSender(LiveRecorder recorder_, RtmpSender s){
        recorder = recorder_;
        rtmpSender = s;
    }

    @Override
    public final void onFrame(byte[] data, long timestamp) {
        if(!rtmpSender.running || rtmpSender.isBufferFull(timestamp))
            return;

        if (!rtmpSender.packetQueue.offer(new RtmpPacket(rtmpSender, 2, data, timestamp))) {
            Log.e("RtmpSender", "Failed to offer audio buffer");
        }
    }
}
