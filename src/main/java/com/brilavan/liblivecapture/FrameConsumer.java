/*
 * Implemented by AudioFrameSender and VideoFrameSender to queue timestamped frames for RTMP.
 */
package com.brilavan.liblivecapture;

public interface FrameConsumer {
    void onFrame(byte[] data, long timestamp);
}
