/*
 * Wraps an Android MediaCodec encoder for one MIME type and sends each encoded frame to an
 * inherited output stream and frame listener, skipping either when it is null. configureAudio or
 * configureVideo must create, configure and start the codec before encode is called. stop releases
 * the codec and closes the stream. encode queues one raw buffer, then drains whatever output is
 * already ready. It adds a header to AAC frames and a start code to AVC frames that lack one. The
 * first AVC output after configureVideo is split and emitted as two frames.
 */
package com.brilavan.liblivecapture;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public final class MediaCodecEncoder extends BaseEncoder {
    private final String tag = "MediaCodecEncoder";
    /**
     * The first encoder in MediaCodecList order that supports the MIME type, ignoring case; it
     * stays null when none matches.
     */
    private MediaCodecInfo codecInfo;
    private MediaCodec codec;
    /**
     * Set only by configureAudio; sampleRate and channels are read only when building the AAC
     * header in encode.
     */
    private int sampleRate;
    private int channels;


    /**
     * True from configureVideo until the first AVC output has been scanned for a split point.
     */
    private boolean splitPending;


    public MediaCodecEncoder(String mimeType) {
        super(mimeType);

        int codecCount = MediaCodecList.getCodecCount();
        for(int i = 0; i < codecCount; i++) {
            MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
            if(!info.isEncoder()) {
                continue;
            }
            String[] types = info.getSupportedTypes();
            for(int j = 0; j < types.length; j++) {
                if(types[j].equalsIgnoreCase(mimeType)) {
                    codecInfo = info;
                    // Returning here keeps the earliest matching encoder rather than a later one.
                    return;
                }
            }
        }
    }

    /**
     * Any failure, including a call made before the codec is configured, is caught at the end and
     * only printed, so callers never see an exception.
     */
    @Override
    public final void encode(byte[] data, long pts) {
        try {
            ByteBuffer[] inputBuffers = codec.getInputBuffers();
            ByteBuffer[] outputBuffers = codec.getOutputBuffers();
            // A timeout of -1 waits without limit for a free input buffer, so this call can block
            // the caller.
            int inputBufferId = codec.dequeueInputBuffer(-1);
            if (inputBufferId >= 0) {
                ByteBuffer byteBuffer = inputBuffers[inputBufferId];
                // Clearing resets the position to 0 so put writes from the start; data larger than
                // the buffer's capacity throws and is caught below.
                byteBuffer.clear();
                byteBuffer.put(data);
                codec.queueInputBuffer(inputBufferId, 0, data.length, pts, 0);
            }

            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
            // A timeout of 0 returns at once, so only output that is already finished is drained
            // on this call.
            int outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 0);
            while(true) {
                if(outputBufferId >= 0) {
                    ByteBuffer byteBuffer = outputBuffers[outputBufferId];
                    byte[] outputBuffer = new byte[bufferInfo.size];
                    byteBuffer.get(outputBuffer);
                    byte[] outputData = null, pendingData = null;

                    if(mimeType.equals(MediaFormat.MIMETYPE_AUDIO_AAC)) {
                        // Prepend a 7-byte ADTS header to the raw AAC frame
                        outputData = new byte[bufferInfo.size + 7];
                        int profile = 2;

                        // Sample rates not listed below keep index 4, the same value used for
                        // 44100.
                        int freqIdx = 4;
                        int chanCfg = channels;
                        switch(sampleRate) {
                            case 96000:
                                freqIdx = 0;
                                break;
                            case 88200:
                                freqIdx = 1;
                                break;
                            case 64000:
                                freqIdx = 2;
                                break;
                            case 16000:
                                freqIdx = 8;
                                break;
                            case 22050:
                                freqIdx = 7;
                                break;
                            case 24000:
                                freqIdx = 6;
                                break;
                            case 32000:
                                freqIdx = 5;
                                break;
                            case 44100:
                                freqIdx = 4;
                                break;
                            case 48000:
                                freqIdx = 3;
                                break;
                            case 12000:
                                freqIdx = 9;
                                break;
                            case 11025:
                                freqIdx = 10;
                                break;
                            case 8000:
                                freqIdx = 11;
                                break;
                            case 7350:
                                freqIdx = 12;
                                break;
                            default:
                                break;
                        }

                        outputData[0] = (byte)0xFF;
                        outputData[1] = (byte)0xF9;
                        // With profile 2, freqIdx 4 and 2 channels this byte is
                        // (1<<6)+(4<<2)+(2>>2) = 80.
                        outputData[2] = (byte)(((profile-1) << 6) + (freqIdx<<2) +(chanCfg>>2));
                        // The header encodes the full frame length, size plus 7, across bytes 3 to
                        // 5; for a 300-byte frame of 307 bytes they get 307>>11 = 0,
                        // (307&0x7FF)>>3 = 38 and ((307&7)<<5)+0x1F = 127.
                        outputData[3] = (byte)(((chanCfg&3)<<6) + (outputData.length>>11));
                        outputData[4] = (byte)((outputData.length&0x7FF) >> 3);
                        outputData[5] = (byte)(((outputData.length&7)<<5) + 0x1F);
                        outputData[6] = (byte)0xFC;

                        System.arraycopy(outputBuffer, 0, outputData, 7, bufferInfo.size);
                    } else if(mimeType.equals(MediaFormat.MIMETYPE_VIDEO_AVC)) {

                        // Accepts either a 4-byte or a 3-byte start code at offset 0; buffers
                        // shorter than 4 bytes count as having none.
                        boolean hasStartCode = outputBuffer.length >= 4
                                && (outputBuffer[0] == 0 && outputBuffer[1] == 0 && outputBuffer[2] == 0 && outputBuffer[3] == 1
                                || outputBuffer[0] == 0 && outputBuffer[1] == 0 && outputBuffer[2] == 1);

                        if(!hasStartCode) {
                            Log.w(tag, "No AVC sync header, add now...");
                            // The copy is 4 bytes longer, so the start code precedes the unchanged
                            // payload.
                            outputData = new byte[outputBuffer.length + 4];
                            outputData[0] = 0;
                            outputData[1] = 0;
                            outputData[2] = 0;
                            outputData[3] = 1;
                            System.arraycopy(outputBuffer, 0, outputData, 4, outputBuffer.length);
                        } else {
                            outputData = outputBuffer;
                        }

                        // The first output holds the codec config followed by a frame; emit them separately
                        if(splitPending) {
                            splitPending = false;
                            // The scan starts at 3 to pass the leading start code and stops at
                            // length-4 so i+3 stays in bounds. If no later start code is found,
                            // the flag is still cleared and the whole buffer is emitted as one
                            // frame.
                            for (int i = 3; i < outputData.length - 4; i++) {
                                if ((outputData[i] == 0x00 && outputData[i + 1] == 0x00 && outputData[i + 2] == 0x00 && outputData[i + 3] == 0x01) || (outputData[i] == 0x00 && outputData[i + 1] == 0x00 && outputData[i + 2] == 0x01)) {
                                    byte[] split = new byte[i];
                                    System.arraycopy(outputData, 0, split, 0, split.length);
                                    pendingData = new byte[outputData.length - i];
                                    System.arraycopy(outputData, i, pendingData, 0, outputData.length - i);
                                    if(outputStream != null) {
                                        outputStream.write(split, 0, split.length);
                                    }
                                    if(frameListener != null) {
                                        // presentationTimeUs is divided by 1000 to give
                                        // milliseconds, e.g. 2500000 becomes 2500.
                                        frameListener.onFrame(split, bufferInfo.presentationTimeUs / 1000);
                                    }
                                    break;
                                }
                            }
                        }

                        // After a split, only the bytes from the second start code on are written
                        // below; otherwise the whole buffer is.
                        outputData = pendingData == null ? outputData : pendingData;
                    }
                    if(outputStream != null) {
                        outputStream.write(outputData, 0, outputData.length);
                    }
                    if(frameListener != null) {
                        frameListener.onFrame(outputData, bufferInfo.presentationTimeUs / 1000);
                    }
                    // The buffer goes back to the codec only after its bytes were copied out,
                    // since the codec may reuse it.
                    codec.releaseOutputBuffer(outputBufferId, false);

                    outputBufferId = codec.dequeueOutputBuffer(bufferInfo, 0);
                } else if (outputBufferId == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = codec.getOutputBuffers();
                } else if (outputBufferId == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat format = codec.getOutputFormat();
                }

                // Any negative status ends the drain, including the format-changed and
                // buffers-changed cases handled just above.
                if(outputBufferId < 0) {
                    break;
                }
            }
        } catch(Throwable t) {
            t.printStackTrace();
        }
    }


    /**
     * Returns false when the codec cannot be created or configured; after a configure failure the
     * codec is released and nulled so stop skips it.
     */
    @Override
    public final boolean configureAudio(int channels, int sampleRate, int bitrate) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        try {
            codec = MediaCodec.createEncoderByType(mimeType);
        } catch (Exception e) {
            Log.e(tag, "Create MediaCodec Failed!");
            e.printStackTrace();
            return false;
        }
        MediaFormat format = MediaFormat.createAudioFormat(mimeType, sampleRate, channels);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // Requests the AAC-LC profile, which matches the fixed profile value written into each
        // header in encode.
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Log.e(tag, "IllegalArgument while configuring MediaCodec");
            e.printStackTrace();
            codec.release();
            codec = null;
            return false;
        }
        codec.start();
        return true;
    }
    /**
     * Same create, configure, start sequence as configureAudio, with video settings.
     */
    @Override
    public final boolean configureVideo(int width, int height, int colorFormat, float framerate, int bitrate) {
        // Set before creation so every video configuration splits its first output again.
        splitPending = true;
        try {
            codec = MediaCodec.createEncoderByType(mimeType);
        } catch (Exception e) {
            Log.e(tag, "Create MediaCodec Failed!");
            e.printStackTrace();
            return false;
        }
        MediaFormat format = MediaFormat.createVideoFormat(mimeType, width, height);
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        // The frame rate is truncated, so 29.97 becomes 29.
        format.setInteger(MediaFormat.KEY_FRAME_RATE, (int) framerate);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
        // Android reads this key in seconds, so a key frame is requested every 4 seconds.
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 4);
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        } catch (Exception e) {
            Log.e(tag, "IllegalArgument while configuring MediaCodec");
            e.printStackTrace();
            codec.release();
            codec = null;
            return false;
        }
        codec.start();
        return true;
    }

    @Override
    public final int[] getSupportedColorFormats() {
        // Uses codecInfo chosen in the constructor, so it depends on an encoder having matched the
        // MIME type.
        MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(mimeType);
        int[] formats = capabilities.colorFormats;

        Log.i(tag, codecInfo.getName() + " Supported color formats:");
        for(int i = 0; i < formats.length; i++) {
            Log.i(tag, "=== " + formats[i]);
        }

        return capabilities.colorFormats;
    }

    /**
     * Safe to call after a failed configuration. Clears the listener so no further frames are
     * delivered, and swallows every exception.
     */
    @Override
    public final void stop() {
        try {
            // codec is null when configuration failed. A codec whose stop fails is still
            // released, and the stream still flushed and closed.
            if (codec != null) {
                try {
                    codec.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                codec.release();
            }
            codec = null;

            if(outputStream != null) {
                outputStream.flush();
                outputStream.close();
                outputStream = null;
            }
            frameListener = null;
        } catch(Exception e) {
            e.printStackTrace();
        }
    }
}
