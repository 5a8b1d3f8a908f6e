/*
 * Runs one RTMP session on its own thread. It initialises the native sender and connects to the
 * sender's URL, then sends queued packets until the sender's running flag is cleared. Init or
 * connect failures clear the queue, end the thread and are reported only while running is still
 * set; connect failure also releases the sender. Each packet gets up to two attempts when sends
 * time out. Send errors other than code 4 clear the queue and report an I/O error. Sending then
 * continues with later packets.
 */
package com.brilavan.liblivecapture;

import android.util.Log;

import java.util.concurrent.TimeUnit;

final class RtmpSendThread extends Thread {
    final RtmpSender sender;

    RtmpSendThread(RtmpSender sender) {
        this.sender = sender;
    }

    @Override
    public final void run() {

        int ret = sender._init();
        if(ret != 0) {
            Log.e("RtmpSender", "Failed to init librtmp, err=" + ret);
            // Init failure clears the queue but does not call _release, unlike the connect failure
            // path below.
            if(sender.running && sender.listener != null) {
                sender.listener.onRtmpSenderError(LiveRecorder.SENDER_IO_ERROR, 0);
            }
            sender._clearQueue();
            return;
        }
        ret = sender._connect(sender.url);
        if(ret != 0) {
            Log.e("RtmpSender", "Failed to connect to " + sender.url);
            if(sender.running && sender.listener != null) {
                // Code 6 from _connect is reported as a denied connection; every other nonzero
                // code becomes an I/O error.
                if(ret == 6) {
                    sender.listener.onRtmpSenderError(LiveRecorder.SENDER_CONNECT_DENIED, 0);
                } else {
                    sender.listener.onRtmpSenderError(LiveRecorder.SENDER_IO_ERROR, 0);
                }
            }
            sender._clearQueue();
            sender._release();
            return;
        } else {
            // The success notice is sent even if running has already been cleared.
            if(sender.listener != null) {
                sender.listener.onRtmpSenderInfo(LiveRecorder.SENDER_CONNECT_SUCCESS, 0);
            }
        }

        while(sender.running) {

            RtmpPacket packet = null;
            try {
                // The 20 ms poll timeout makes the loop recheck running at least that often when
                // the queue is empty; an interrupt just yields a null packet.
                packet = sender.packetQueue.poll(20, TimeUnit.MILLISECONDS);
            } catch (InterruptedException e) {
            }
            if(packet != null) {
                // Retry only on timeout (3); any other error gives up at once
                int tries = 2;
                // With two tries, two timeouts in a row give up: tries goes 2, 1, 0. If running is
                // cleared between attempts the loop exits with tries above 0 and no error is
                // logged.
                while(sender.running && tries > 0) {
                    ret = sender.sendPacket(packet);
                    if(ret != 0) {
                        if(ret == 3) {
                            tries --;
                            Log.w("RtmpSender", "SentData Timeout");
                        } else {
                            tries = 0;
                            break;
                        }
                    } else {
                        break;
                    }
                }

                if(tries <= 0){
                    Log.e("RtmpSender", "SentData Error: " + ret + " len:" + packet.data.length + " pts:" + packet.timestamp);
                    // The queue is cleared before the listener is told, and code 4 skips both.
                    if(sender.running && sender.listener != null && ret != 4) {
                        sender._clearQueue();
                        sender.listener.onRtmpSenderError(LiveRecorder.SENDER_IO_ERROR, 0);
                    }
                }
            }
        }
        // Reached only after running is cleared, so the native session is released once the loop
        // stops.
        sender._release();
    }
}
