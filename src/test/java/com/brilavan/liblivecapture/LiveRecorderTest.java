/*
 * Tests the capture library under Robolectric: LiveRecorder from preview through RTMP streaming,
 * CameraRecorder's choices of size, frame rate and orientation, RtmpSender's events and buffer
 * limit, the two MediaCodecEncoder paths, and the preview-frame conversion in
 * CameraPreviewCallback. setUp() swaps System.out for a stream that copies each "UnitySendMessage
 * " line into sentToUnity. The field initializers keep the real stdout and uncaught handler so
 * that @After can put them back. Private parts are reached through field(), and the streaming
 * tests read what the server recorded through Flv.
 */
package com.brilavan.liblivecapture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo.CodecCapabilities;
import android.media.MediaFormat;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import device.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

@RunWith(RobolectricTestRunner.class)
public class LiveRecorderTest {
    static final int BACK = LiveRecorder.CAMERA_FACING_BACK, FRONT = LiveRecorder.CAMERA_FACING_FRONT;
    Activity activity;
    /**
     * Appended to from whatever thread prints an event, and read by await() loops on the test
     * thread, which is why it is a copy-on-write list.
     */
    final List<String> sentToUnity = new CopyOnWriteArrayList<>();
    /**
     * Captured when JUnit builds the test instance, before setUp() replaces System.out, so this is
     * the stream to restore.
     */
    final PrintStream stdout = System.out;
    final Thread.UncaughtExceptionHandler uncaughtHandler = Thread.getDefaultUncaughtExceptionHandler();

    @Before
    public void setUp() {
        Device.setUp();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only println(String) is intercepted. A line "UnitySendMessage Live OnEvent {...}" is
        // stored as "Live OnEvent {...}" once the 17-character prefix is cut, and every line still
        // reaches the real stdout.
        System.setOut(new PrintStream(stdout, true) {
            @Override
            public void println(String line) {
                if (line.startsWith("UnitySendMessage ")) sentToUnity.add(line.substring(17));
                super.println(line);
            }
        });
    }

    @After
    public void restoreStdoutAndUncaughtHandler() {
        System.setOut(stdout);
        Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }

    /**
     * Reads a field declared by the object's own class; getDeclaredField does not see inherited
     * fields and throws NoSuchFieldException for them.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void camerasAreFoundByFacing() {
        LiveRecorder recorder = new LiveRecorder(activity);
        assertTrue(recorder.isCameraSupported(BACK));
        assertTrue(recorder.isCameraSupported(FRONT));
        // Facing values other than back and front are reported unsupported.
        assertFalse(recorder.isCameraSupported(2));
        // Once the camera list is cut to one back camera, a recorder built afterwards has no front
        // camera, and startPreview answers -1.
        ShadowCamera.clearCameraInfo();
        Device.addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK, 90);
        LiveRecorder backOnly = new LiveRecorder(activity);
        assertFalse(backOnly.isCameraSupported(FRONT));
        assertEquals(-1, backOnly.startPreview(7, FRONT, 720, 1280, 30f));
    }

    @Test
    public void thePreviewOpensTheCameraAsRequestedAndReachesTheRenderer() throws Exception {
        LiveRecorder recorder = new LiveRecorder(activity);
        // A 720x1280 request comes back as preview-size 1280x720, and 30 fps comes back as the
        // range 30000 to 30000, in thousandths of a frame per second.
        assertEquals(0, recorder.startPreview(7, FRONT, 720, 1280, 30f));
        CameraRecorder cameraRecorder = (CameraRecorder) field(recorder, "cameraRecorder");
        Camera.Parameters parameters = cameraRecorder.camera.getParameters();
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        assertEquals("1280x720", parameters.get("preview-size"));
        assertArrayEquals(new int[] { 30000, 30000 }, fps);
        assertEquals(ImageFormat.YV12, parameters.getPreviewFormat());
        assertEquals(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO, parameters.getFocusMode());
        assertEquals(Camera.Parameters.ANTIBANDING_50HZ, parameters.getAntibanding());
        assertTrue(parameters.getVideoStabilization());
        ShadowCamera camera = Shadow.extract(cameraRecorder.camera);
        assertEquals(90, camera.getDisplayOrientation());
        assertTrue(camera.isPreviewing());

        UnityTextureRender render = (UnityTextureRender) field(recorder, "textureRender");
        // renderUpdate() runs inside the condition, so each poll drives the renderer; the wait
        // ends once lastTimestamp is non-zero.
        Flv.await(() -> {
            recorder.renderUpdate();
            return render.lastTimestamp != 0;
        });
        // Stopping the preview must release the camera and zero the renderer's native handle.
        recorder.stopPreview();
        assertTrue(camera.isReleased());
        assertEquals(0, render.nativeHandle);
    }

    @Test
    public void theClosestSizeAndFpsRangeAreChosen() {
        CameraRecorder cameraRecorder = new CameraRecorder(activity);
        // A request for 1000x700 at 20 fps gets the nearest listed size, 1280x720, and the nearest
        // range, 15000 to 30000. A request wider than tall leaves sizeSwapped false.
        cameraRecorder.startPreview(new SurfaceTexture(1), Device.BACK_CAMERA, 1000, 700, 20f);
        Camera.Parameters parameters = cameraRecorder.camera.getParameters();
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        assertEquals("1280x720", parameters.get("preview-size"));
        assertArrayEquals(new int[] { 15000, 30000 }, fps);
        assertFalse(cameraRecorder.sizeSwapped);
        assertEquals(90, ((ShadowCamera) Shadow.extract(cameraRecorder.camera)).getDisplayOrientation());
        // 60000 by 60000 is past the int range.
        parameters.set("preview-fps-range-values", "(30000,30000),(60000,60000)");
        cameraRecorder.camera.setParameters(parameters);
        // A 60 fps request must still land on the exact (60000,60000) entry.
        cameraRecorder.startPreview(new SurfaceTexture(1), Device.BACK_CAMERA, 1280, 720, 60f);
        cameraRecorder.camera.getParameters().getPreviewFpsRange(fps);
        assertArrayEquals(new int[] { 60000, 60000 }, fps);
        // Released by hand because this test drives CameraRecorder directly rather than through
        // LiveRecorder.stopPreview().
        cameraRecorder.camera.release();
    }

    @Test
    public void aRecordingStreamsAudioAndVideoToTheServer() throws Exception {
        LiveRecorder recorder = new LiveRecorder(activity);
        recorder.setObjectName("Live", "OnEvent");
        recorder.startPreview(7, BACK, 640, 480, 30f);
        String stream = "live" + System.nanoTime();
        assertEquals(0, recorder.startRecord(Flv.URL + "/" + stream));
        // Waits for at least 3 audio and 10 video tags on disk, enough to hold both sequence
        // headers and a run of frames.
        Flv.await(() -> {
            List<byte[]> recorded = Flv.tags(stream);
            return recorded.stream().filter(tag -> tag[0] == 8).count() >= 3 && recorded.stream().filter(tag -> tag[0] == 9).count() >= 10;
        });
        recorder.stopRecord();
        recorder.stopPreview();

        // A successful run sends exactly one event, what 1, and the stops add none.
        assertEquals(Arrays.asList("Live OnEvent {\"what\":1,\"ext\":0}"), sentToUnity);
        List<byte[]> tags = Flv.tags(stream);
        byte[] audio = tags.stream().filter(tag -> tag[0] == 8).findFirst().get();
        byte[] video = tags.stream().filter(tag -> tag[0] == 9).findFirst().get();
        // The first tag of each kind must match fixed header bytes. Later video tags must include
        // one whose second byte is 0x17 and one whose second byte is 0x27, both with 1 as the
        // third byte.
        assertArrayEquals(new byte[] { 8, (byte) 0xAF, 0, 0x12, 0x08 }, audio);
        assertArrayEquals(new byte[] { 9, 0x17, 0 }, Arrays.copyOf(video, 3));
        assertTrue(tags.stream().anyMatch(tag -> tag[0] == 9 && tag[1] == 0x17 && tag[2] == 1));
        assertTrue(tags.stream().anyMatch(tag -> tag[0] == 9 && tag[1] == 0x27 && tag[2] == 1));
    }

    @Test
    public void senderEventsReachTheUnityObject() throws Exception {
        // A stop right after a start must not fail the capture thread.
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        // Collects exceptions from any thread that dies with an uncaught exception, so a crash
        // fails the last check instead of going unseen.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> uncaught.add(e));
        LiveRecorder recorder = new LiveRecorder(activity);
        recorder.setObjectName("Live", "OnEvent");
        recorder.startPreview(7, BACK, 640, 480, 30f);
        // Keeps the server URL but swaps its last path segment for /missing/stream; that attempt
        // produces the first event, and the port-1 attempt produces the second.
        recorder.startRecord(Flv.URL.substring(0, Flv.URL.lastIndexOf('/')) + "/missing/stream");
        Flv.await(() -> sentToUnity.size() == 1);
        recorder.stopRecord();
        recorder.startRecord("rtmp://127.0.0.1:1/live/stream");
        Flv.await(() -> sentToUnity.size() == 2);
        recorder.stopRecord();
        recorder.stopPreview();

        RtmpSender sender = (RtmpSender) field(recorder, "rtmpSender");
        // Queues one packet whose last argument is 1000. The buffer counts as full from 31001 on,
        // more than 30000 past it, but not at 31000.
        sender.packetQueue.offer(new RtmpPacket(sender, 1, new byte[1], 1000));
        assertFalse(sender.isBufferFull(31000));
        assertTrue(sender.isBufferFull(31001));
        assertEquals(Arrays.asList("Live OnEvent {\"what\":10,\"ext\":0}", "Live OnEvent {\"what\":11,\"ext\":0}",
                "Live OnEvent {\"what\":12,\"ext\":0}"), sentToUnity);
        // None of the quick start-stop pairs may have killed a thread.
        assertEquals(Arrays.asList(), uncaught);
    }

    @Test
    public void aRejectedAudioRateFailsTheStartAndStopsWhatItStarted() throws Exception {
        LiveRecorder recorder = new LiveRecorder(activity);
        recorder.startPreview(7, BACK, 640, 480, 30f);
        // A sample rate of 0 is rejected. startRecord must then return -1, leave the camera not
        // previewing and end the send thread.
        recorder.setAudioRecordParams(0, 1, 48000);
        assertEquals(-1, recorder.startRecord(Flv.URL + "/rejected"));
        assertFalse(((CameraRecorder) field(recorder, "cameraRecorder")).previewing);
        assertFalse(((RtmpSender) field(recorder, "rtmpSender")).sendThread.isAlive());
        // Both stops must still be callable after the failed start.
        recorder.stopRecord();
        recorder.stopPreview();
    }

    @Test
    public void aSurfaceChangeMovesThePreviewAndATouchAsksForFocus() {
        CameraRecorder cameraRecorder = new CameraRecorder(activity);
        cameraRecorder.startPreview(new SurfaceTexture(1), Device.BACK_CAMERA, 640, 480, 30f);
        SurfaceHolder holder = new SurfaceView(activity).getHolder();
        // surfaceChanged moves the preview onto the given holder and keeps the camera previewing.
        cameraRecorder.surfaceChanged(holder, PixelFormat.RGBA_8888, 640, 480);
        ShadowCamera camera = Shadow.extract(cameraRecorder.camera);
        assertSame(holder, camera.getPreviewDisplay());
        assertTrue(camera.isPreviewing());
        // A touch down is enough to ask the camera for autofocus, even with a null view.
        cameraRecorder.onTouch(null, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        assertTrue(camera.hasRequestedAutoFocus());
        cameraRecorder.camera.release();
    }

    @Test
    public void theVideoEncoderSplitsItsFirstOutputIntoStartCodeFramedUnits() throws Exception {
        MediaCodecEncoder encoder = new MediaCodecEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
        File file = File.createTempFile("video", ".h264");
        List<byte[]> frames = new ArrayList<>();
        List<Long> stamps = new ArrayList<>();
        // Each input is one 320x240 frame of 320*240*3/2 = 115200 bytes, stamped 1000000 times its
        // index.
        assertTrue(encoder.configureVideo(320, 240, CodecCapabilities.COLOR_FormatYUV420Planar, 30f, 100000));
        encoder.setFrameListener((data, timestamp) -> {
            frames.add(data);
            stamps.add(timestamp);
        });
        encoder.setOutputFile(file.getPath());
        for (int i = 1; i <= 3; i++) encoder.encode(new byte[320 * 240 * 3 / 2], 1000000L * i);
        encoder.stop();

        // The split falls at the first start code after the leading one.
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x67, 0x42, (byte) 0xC0, 0x1E, (byte) 0xDA }, frames.get(0));
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x68, (byte) 0xCE, 0x3C, (byte) 0x80, 0, 0, 0, 1, 0x65 }, Arrays.copyOf(frames.get(1), 13));
        assertArrayEquals(new byte[] { 0, 0, 0, 1, 0x41 }, Arrays.copyOf(frames.get(2), 5));
        // Three inputs give four outputs: the first output splits into two units that share stamp
        // 1000, and each stamp is the input's divided by 1000.
        assertEquals(Arrays.asList(1000L, 1000L, 2000L, 3000L), stamps);
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        for (byte[] frame : frames) written.write(frame);
        // The output file holds exactly the listener's frames, concatenated in order.
        assertArrayEquals(written.toByteArray(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void theAudioEncoderPutsAnAdtsHeaderBeforeEachFrame() throws Exception {
        MediaCodecEncoder encoder = new MediaCodecEncoder(MediaFormat.MIMETYPE_AUDIO_AAC);
        File file = File.createTempFile("audio", ".aac");
        // One channel at 44100 Hz and 48000 bit/s, followed by two 300-byte inputs.
        assertTrue(encoder.configureAudio(1, 44100, 48000));
        encoder.setOutputFile(file.getPath());
        for (int i = 1; i <= 2; i++) encoder.encode(new byte[300], 1000000L * i);
        encoder.stop();

        byte[] aac = Files.readAllBytes(file.toPath());
        byte[] header = { (byte) 0xFF, (byte) 0xF9, 0x50, 0x40, 0x26, 0x7F, (byte) 0xFC };
        // 614 = 2 × (7-byte header + 300 bytes), so each frame sits behind its own header, and the
        // second header starts at offset 307. Its third byte, 0x50, is 0x40 | 4 << 2, where 4 is
        // the index for 44100 Hz.
        assertEquals(614, aac.length);
        assertArrayEquals(header, Arrays.copyOf(aac, 7));
        assertArrayEquals(header, Arrays.copyOfRange(aac, 307, 314));

        // 8000 Hz has sampling-frequency index 11.
        List<byte[]> frames = new ArrayList<>();
        // The same encoder is configured again after stop() and reused.
        assertTrue(encoder.configureAudio(1, 8000, 16000));
        encoder.setFrameListener((data, timestamp) -> frames.add(data));
        for (int i = 1; i <= 2; i++) encoder.encode(new byte[300], 1000000L * i);
        encoder.stop();
        // 0x40 | 11 << 2 is 0x6C, the third header byte for 8000 Hz.
        assertEquals(0x40 | 11 << 2, frames.get(0)[2]);
    }

    /**
     * Runs one 4x4 preview frame through CameraPreviewCallback with the given format and rotation
     * flag, and returns the first buffer handed to encode(). The owner is marked as previewing,
     * and its encoder is replaced by one that only records encode() input. The frame holds the
     * bytes 0..23: 16 luma bytes, then 8 chroma bytes, the 4*4*3/2 size of a 4x4 4:2:0 image.
     */
    byte[] convert(int format, boolean rotate) {
        CameraRecorder owner = new CameraRecorder(activity);
        owner.previewing = true;
        owner.previewWidth = 4;
        owner.previewHeight = 4;
        owner.previewFormat = format;
        owner.sizeSwapped = rotate;
        List<byte[]> encoded = new ArrayList<>();
        owner.encoder = new BaseEncoder("test") {
            public boolean configureAudio(int channelCount, int sampleRate, int bitrate) { return false; }
            public boolean configureVideo(int width, int height, int colorFormat, float frameRate, int bitrate) { return false; }
            public int[] getSupportedColorFormats() { return null; }
            public void encode(byte[] data, long timestamp) { encoded.add(data); }
            public void stop() { }
        };
        byte[] frame = new byte[24];
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) i;
        new CameraPreviewCallback(owner).onPreviewFrame(frame, null);
        return encoded.get(0);
    }

    static byte[] bytes(int... values) {
        return RtmpSenderTest.bytes(values);
    }

    @Test
    public void previewFramesBecomeI420OrNv12RotatedWhenTheOrientationsDiffer() {
        // YV12 becomes I420 (its V and U planes swap).
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 20, 21, 22, 23, 16, 17, 18, 19),
                convert(ImageFormat.YV12, false));
        // With rotation, the luma turns clockwise: output row 0 is input column 0 read bottom to
        // top, 12 8 4 0. Each 2x2 chroma plane turns the same way, U (20..23) first as 22 20 23
        // 21, then V as 18 16 19 17.
        assertArrayEquals(bytes(12, 8, 4, 0, 13, 9, 5, 1, 14, 10, 6, 2, 15, 11, 7, 3, 22, 20, 23, 21, 18, 16, 19, 17),
                convert(ImageFormat.YV12, true));
        // NV21 becomes NV12 (each VU pair swaps).
        assertArrayEquals(bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 17, 16, 19, 18, 21, 20, 23, 22),
                convert(ImageFormat.NV21, false));
        // The 2x2 grid of VU pairs rotates as whole pairs, giving (20,21) then (16,17) in the
        // first row, and each pair is swapped, giving 21 20 17 16.
        assertArrayEquals(bytes(12, 8, 4, 0, 13, 9, 5, 1, 14, 10, 6, 2, 15, 11, 7, 3, 21, 20, 17, 16, 23, 22, 19, 18),
                convert(ImageFormat.NV21, true));
    }
}
