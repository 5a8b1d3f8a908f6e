/*
 * Reads PCM from the recorder's AudioRecord while its recording flag is set, and hands each
 * non-empty read, copied to its own array, to the recorder's encoder.
 */
package com.brilavan.liblivecapture;

final class AudioCaptureThread extends Thread {
    final AudioRecorder recorder;

    AudioCaptureThread(AudioRecorder recorder_) {
        recorder = recorder_;
    }

    @Override
    public final void run() {
        byte[] inputBuffer = new byte[recorder.bufferSize];

        int sampleBytes;
        long startMs = System.currentTimeMillis() * 1000, readBytesCount = 0;

        while (recorder.recording) {
            /**
             * 1. 每次读取说话pcm数据
             */
            sampleBytes = recorder.audioRecord.read(inputBuffer, 0, recorder.bufferSize);
            if (!recorder.recording) return;

            if (sampleBytes > 0) {
                byte[] buffer = new byte[sampleBytes];
                System.arraycopy(inputBuffer, 0, buffer, 0, sampleBytes);

                // Microseconds: the start time plus the bytes read before this chunk over bytes
                // per second; at 44100 Hz mono that rate is 88200, so 88200 bytes give 1000000.
                long timestamp = startMs + 1000l * (readBytesCount) * 1000 / (recorder.sampleRate * recorder.channelCount * 2);
                readBytesCount += sampleBytes;
                recorder.encoder.encode(buffer, timestamp);
            }
        }
    }
}
