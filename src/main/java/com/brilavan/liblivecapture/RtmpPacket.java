/*
 * Holds one queued RTMP message for the send thread: sender, type code, payload and timestamp.
 */
package com.brilavan.liblivecapture;

final class RtmpPacket {
    final RtmpSender sender;
    int type;
    byte[] data;
    long timestamp;

    public RtmpPacket(RtmpSender sender, int type, byte[] data, long timestamp) {
        this.sender = sender;
        this.type = type;
        this.data = data;
        this.timestamp = timestamp;
    }
}
