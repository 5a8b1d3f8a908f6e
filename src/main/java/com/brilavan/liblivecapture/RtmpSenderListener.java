/*
 * Callbacks for send-thread errors and connection info, passed as LiveRecorder codes.
 */
package com.brilavan.liblivecapture;

public interface RtmpSenderListener {
    public void onRtmpSenderError(int err, int param);
    public void onRtmpSenderInfo(int info, int param);
}
