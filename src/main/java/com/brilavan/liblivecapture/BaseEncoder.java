/*
 * Base for the audio and video encoders: it holds the MIME type, a FrameConsumer and an optional
 * buffered file stream for subclasses, which do the configuring, encoding and stopping.
 * LiveRecorder sets the file and consumer first, then configures, then feeds encode.
 */
package com.brilavan.liblivecapture;

import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public abstract class BaseEncoder {
    protected String mimeType;
    protected FrameConsumer frameListener;
    protected BufferedOutputStream outputStream;

    public BaseEncoder(String mimeType) {
        this.mimeType = mimeType;
    }

    public final void setFrameListener(FrameConsumer frameConsumer) {
        this.frameListener = frameConsumer;
    }

    /**
     * A null path means no file output. If opening fails, the stream is left unchanged and the
     * error only printed.
     */
    public final void setOutputFile(String path) {
        if (path != null) {
            File outputFile = new File(path);
            try {
                outputStream = new BufferedOutputStream(new FileOutputStream(outputFile));
                Log.i("AvcEncoder", "outputStream initialized");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A false result makes LiveRecorder.startRecord stop recording and return -1.
     */
    public abstract boolean configureAudio(int channelCount, int sampleRate, int bitrate);
    public abstract boolean configureVideo(int width, int height, int colorFormat, float frameRate, int bitrate);
    /**
     * CameraRecorder takes the first entry it can map to a YV12 or NV21 preview.
     */
    public abstract int[] getSupportedColorFormats();

    public abstract void encode(byte[] data, long timestamp);
    public abstract void stop();
}
