package device;

import android.hardware.Camera;
import android.media.AudioRecord;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

import org.robolectric.Robolectric;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.MediaCodecInfoBuilder.CodecCapabilitiesBuilder;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Sets up the stand-ins of the device that the plug-in runs on, under Robolectric: its media
 * provider, a back and a front camera, AVC and AAC encoders and a microphone. The tests and the
 * example call setUp() first.
 */
public final class Device {
    public static final int BACK_CAMERA = 0, FRONT_CAMERA = 1;

    public static void setUp() {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        addCamera(BACK_CAMERA, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        addCamera(FRONT_CAMERA, Camera.CameraInfo.CAMERA_FACING_FRONT, 270);
        addEncoder(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 1920, 1080), 1920 * 1080 * 3 / 2, new AvcEncoder(),
                CodecCapabilities.COLOR_FormatYUV420Planar, CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
        // Stands in for AAC: the PCM bytes are passed on as the frame.
        addEncoder(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2), 1 << 16, (in, out) -> out.put(in));
        ShadowAudioRecord.setSourceProvider(Microphone::new);
    }

    public static void addCamera(int id, int facing, int orientation) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        info.orientation = orientation;
        ShadowCamera.addCameraInfo(id, info);
        // Later opens of this camera get the same parameters.
        Camera camera = Camera.open(id);
        Camera.Parameters parameters = camera.getParameters();
        parameters.set("preview-size-values", "640x480,1280x720,1920x1080");
        parameters.set("preview-fps-range-values", "(15000,30000),(30000,30000)");
        parameters.set("preview-format-values", "yuv420sp,yuv420p");
        parameters.set("focus-mode-values", "auto,continuous-video");
        parameters.set("video-stabilization-supported", "true");
        parameters.set("antibanding-values", "off,50hz,60hz,auto");
        camera.setParameters(parameters);
        camera.release();
    }

    private static void addEncoder(MediaFormat format, int bufferSize, ShadowMediaCodec.CodecConfig.Codec codec, int... colorFormats) {
        String mime = format.getString(MediaFormat.KEY_MIME);
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("device." + mime).setIsEncoder(true)
                .setCapabilities(CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).setIsEncoder(true)
                        .setColorFormats(colorFormats).build())
                .build());
        ShadowMediaCodec.addEncoder(mime, new ShadowMediaCodec.CodecConfig(bufferSize, bufferSize, codec));
    }

    /** Stands in for an H.264 encoder: Annex-B output, SPS and PPS first, one frame NAL per input. */
    static final class AvcEncoder implements ShadowMediaCodec.CodecConfig.Codec {
        private static final byte[] SPS_PPS = { 0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA, 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80 };
        private boolean first;

        @Override
        public void onConfigured(MediaFormat format, android.view.Surface surface, android.media.MediaCrypto crypto, int flags) {
            first = true;
        }

        @Override
        public void process(ByteBuffer in, ByteBuffer out) {
            if (first) out.put(SPS_PPS);
            out.put(new byte[] { 0, 0, 0, 1, (byte) (first ? 0x65 : 0x41) });
            first = false;
            // The coded picture stands as a few of the frame's samples, kept clear of start codes.
            for (int i = 0; i < 16 && in.hasRemaining(); i++) out.put((byte) (in.get() | 0x80));
            in.position(in.limit());
        }
    }

    /** Stands in for the microphone: a tone, read at real-time pace. */
    static final class Microphone implements ShadowAudioRecord.AudioRecordSource {
        private final int bytesPerSecond;
        private final long started = System.nanoTime();
        private long bytesRead;

        Microphone(AudioRecord record) {
            bytesPerSecond = record.getSampleRate() * record.getChannelCount() * 2;
        }

        @Override
        public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
            for (int i = 0; i + 1 < sizeInBytes; i += 2) {
                short sample = (short) (8000 * Math.sin((bytesRead + i) / 2 * 2 * Math.PI * 440 * 2 / bytesPerSecond));
                audioData[offsetInBytes + i] = (byte) sample;
                audioData[offsetInBytes + i + 1] = (byte) (sample >> 8);
            }
            bytesRead += sizeInBytes;
            long due = started + bytesRead * 1000000000L / bytesPerSecond - System.nanoTime();
            if (due > 0) {
                try {
                    Thread.sleep(due / 1000000, (int) (due % 1000000));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            return sizeInBytes;
        }
    }
}
