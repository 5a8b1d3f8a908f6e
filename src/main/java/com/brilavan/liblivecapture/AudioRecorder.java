/*
 * Plain state for audio capture: LiveRecorder.startRecord fills the fields, AudioCaptureThread
 * reads them, and the AAC encoder receives the captured PCM.
 */
package com.brilavan.liblivecapture;

import android.media.AudioRecord;
import android.media.MediaFormat;

public final class AudioRecorder {
    private final String tag = "AudioRecorder";

    int sampleRate, channelCount, bufferSize;

    AudioRecord audioRecord;
    boolean recording;

    FrameConsumer frameListener;

    BaseEncoder encoder = new MediaCodecEncoder(MediaFormat.MIMETYPE_AUDIO_AAC);
    String outputPath;
}
