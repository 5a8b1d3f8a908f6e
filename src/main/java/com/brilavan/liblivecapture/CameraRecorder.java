/*
 * Opens one camera and starts its preview into a SurfaceTexture, picking the supported preview
 * size, frame-rate range and YUV format closest to the request and to what the AVC encoder
 * accepts. The fields are package-visible state shared with two users. LiveRecorder configures the
 * encoder from previewWidth, previewHeight, sizeSwapped and matchedColorFormat and installs
 * CameraPreviewCallback. That callback reads previewing, previewFormat and convertBuffer.
 * startPreview has to run before recording, since it opens the camera and fills those fields.
 */
package com.brilavan.liblivecapture;

import android.app.Activity;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import java.util.List;

public final class CameraRecorder implements SurfaceHolder.Callback, View.OnTouchListener {

    private final String tag = "CameraRecorder";

    private Activity activity;
    private boolean surfaceReady = false;

    private int cameraId;
    /**
     * Size of the chosen camera preview as the camera reports it; frames are rotated to height by
     * width when sizeSwapped is set.
     */
    int previewWidth, previewHeight, previewFormat;
    float frameRate;
    int matchedColorFormat; // Encoder成功matched的colorFormat
    byte[] convertBuffer;

    Camera camera;
    /**
     * Lowest camera index of each facing, or -1 when the device has none.
     */
    int frontCameraId = -1, backCameraId = -1;
    /**
     * True when the requested size and the chosen preview size differ in orientation, which makes
     * CameraPreviewCallback rotate frames and startRecord swap the encoder size.
     */
    boolean sizeSwapped = false;
    /**
     * Gate read by CameraPreviewCallback; startRecord sets it after the encoder configures, and
     * stopRecord clears it.
     */
    boolean previewing = false;
    BaseEncoder encoder;
    FrameConsumer frameListener;
    String outputPath;

    public CameraRecorder(Activity activity) {
        this.activity = activity;

        this.enumerateCameras();
        encoder = new MediaCodecEncoder(MediaFormat.MIMETYPE_VIDEO_AVC);
    }

    private void enumerateCameras() {
        int numCameras = Camera.getNumberOfCameras();
        for (int i = 0; i < numCameras; i++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            Camera.getCameraInfo(i, info);

            if (backCameraId == -1 && info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                backCameraId = i;
            } else if (frontCameraId == -1 && info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                frontCameraId = i;
            }
        }
    }

    /**
     * Scans the encoder's formats in order and takes the first planar one, mapped to a YV12
     * preview, or the first semi-planar one, mapped to NV21; CameraPreviewCallback then reorders
     * chroma to match. The result is true once both fields hold a match.
     */
    private boolean chooseColorFormat() {
        // if need support more color format such as RGBA, add new choice-branch
        int[] formats = encoder.getSupportedColorFormats();
        for (int colorFormat : formats) {
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedPlanar) {
                previewFormat = ImageFormat.YV12;
                matchedColorFormat = colorFormat;
                break;
            }
            if (colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420PackedSemiPlanar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_QCOM_FormatYUV420SemiPlanar
                    || colorFormat == MediaCodecInfo.CodecCapabilities.COLOR_TI_FormatYUV420PackedSemiPlanar) {
                previewFormat = ImageFormat.NV21;
                matchedColorFormat = colorFormat;
                break;
            }
        }
        return previewFormat != 0 && matchedColorFormat != 0;
    }

    public final int startPreview(SurfaceTexture texture, int cameraId, int sizeX, int sizeY, float frameRate) {
        // An open camera is released before Camera.open, which would otherwise find it in use.
        if(this.camera != null){
            this.camera.release();
            this.camera = null;
        }

        this.cameraId = cameraId;
        this.camera = Camera.open(cameraId);
        Camera.Parameters paras = this.camera.getParameters();

        List<Camera.Size> sizes = paras.getSupportedPreviewSizes();
        // 选择与传入分辨率最接近的支持分辨率
        Log.i(tag, "Supported sizes: ");
        Log.i(tag, "====" + sizes.get(0).width + "x" + sizes.get(0).height);
        int j = 0;
        // Closest by pixel count, ignoring orientation, with the earliest size kept on ties; a
        // 720x1280 request matches a 1280x720 size exactly, and sizeSwapped then becomes true.
        double lastDiff = Math.abs(sizes.get(0).width * sizes.get(0).height - sizeX * sizeY);
        for (int i = 1; i < sizes.size(); i++) {
            Log.i(tag, "====" + sizes.get(i).width + "x" + sizes.get(i).height);
            double diff = Math.abs(sizes.get(i).width * sizes.get(i).height - sizeX * sizeY);
            if (diff < lastDiff) {
                j = i;
                lastDiff = diff;
            }
        }
        this.previewWidth = sizes.get(j).width;
        this.previewHeight = sizes.get(j).height;
        this.sizeSwapped = ((sizeX < sizeY && previewWidth > previewHeight) ||
                (sizeX > sizeY && previewWidth < previewHeight)) ? true : false;

        // 选择与传入帧率最接近的支持帧率
        List<int[]> fpss = paras.getSupportedPreviewFpsRange();
        Log.i(tag, "Supported FrameRates: ");
        Log.i(tag, "====" + fpss.get(0)[0] + "->" + fpss.get(0)[1]);
        // Ranges are in fps times 1000, so the product of the range ends (a double, since 60000
        // by 60000 overflows an int) is compared with frameRate squared times 1000000. At 30 fps
        // the target is 9e8: range 30000-30000 differs by 0, and 15000-30000 differs by 4.5e8.
        j = 0; lastDiff = Math.abs((double) fpss.get(0)[0] * fpss.get(0)[1] - frameRate * frameRate * 1000 * 1000);
        for (int i = 1; i < fpss.size(); i++) {
            Log.i(tag, "====" + fpss.get(i)[0] + "->" + fpss.get(i)[1]);
            double diff = Math.abs((double) fpss.get(i)[0] * fpss.get(i)[1] - frameRate * frameRate * 1000 * 1000);
            if (diff < lastDiff) {
                j = i;
                lastDiff = diff;
            }
        }
        int fpsRangeMin = fpss.get(j)[0];
        int fpsRangeMax = fpss.get(j)[1];
        // The requested rate, not the chosen range, is what startRecord gives the video encoder.
        this.frameRate = frameRate;

        // 选择支持的图片格式
        List<Integer> formats = paras.getSupportedPreviewFormats();
        Log.i(tag, "Supported formats: ");
        for (int fmt : formats) {
            Log.i(tag, "====" + fmt);
        }
        // Sets previewFormat, used just below in setPreviewFormat, from the encoder's formats.
        this.chooseColorFormat();

        Log.i(tag, "Target size: " + previewWidth + "x" + previewHeight);
        Log.i(tag, "Target FrameRate: " + fpsRangeMin + "->" + fpsRangeMax );
        Log.i(tag, "Target ColorFormat: " + previewFormat + " " + matchedColorFormat );

        paras.setPreviewSize(previewWidth, previewHeight);
        paras.setPreviewFormat(previewFormat);
        paras.setPreviewFpsRange(fpsRangeMin, fpsRangeMax);
        // 自动对焦模式
        List<String> focusModes = paras.getSupportedFocusModes();
        if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
            paras.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }
        // 视频防抖模式
        boolean videoStabilizationSupported = paras.isVideoStabilizationSupported();
        if (videoStabilizationSupported) {
            paras.setVideoStabilization(true);
        }
        // 抗频闪
        List<String> antibandingModes = paras.getSupportedAntibanding();
        // Each optional mode is set only when the camera lists it, since setParameters rejects
        // unsupported values.
        if (antibandingModes.contains(Camera.Parameters.ANTIBANDING_50HZ)) {
            paras.setAntibanding(Camera.Parameters.ANTIBANDING_50HZ);
        }
        camera.setParameters(paras);

        // 设置相机预览帧方向
        int orientation = activity.getWindowManager().getDefaultDisplay().getRotation();
        int degrees = 0;
        switch (orientation) {
            case Surface.ROTATION_0: degrees = 0; break;
            case Surface.ROTATION_90: degrees = 90; break;
            case Surface.ROTATION_180: degrees = 180; break;
            case Surface.ROTATION_270: degrees = 270; break;
        }
        int displayOrientation;
        Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, cameraInfo);
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // Front cameras are mirrored, so the sum is taken and then negated; a front sensor at
            // 270 with the display at 0 gives 90, while a back sensor at 90 with the display at 90
            // gives 0. This only turns the on-screen preview; the frame bytes stay unrotated.
            displayOrientation = (cameraInfo.orientation + degrees) % 360;
            displayOrientation = (360 - displayOrientation) % 360;  // compensate the mirror
        } else {
            displayOrientation = (cameraInfo.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);

        try {
            // A failure is only logged, and the preview is still started.
            camera.setPreviewTexture(texture);
        } catch (Exception e) {
            Log.e(tag, "Set preview texture error");
            e.printStackTrace();
        }

        camera.startPreview(); // 开启预览
        // Returns 0 on every path that does not throw.
        return 0;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Each touch-down starts one auto-focus pass; every event is reported as consumed by
        // returning true.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                camera.autoFocus(new CameraAutoFocusCallback(this));
                break;
            }
        }
        return true;
    }

    @Override
    public final void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.i(tag, "surface changed: " + width + "x" + height);
        // Moves the running preview onto the holder's surface, stopping it first and starting it
        // again afterwards; with no camera open nothing happens.
        if (this.camera != null) {
            this.camera.stopPreview();// 停止预览
            try {
                this.camera.setPreviewDisplay(holder); // 在holder上重绘制预览视图
            } catch (Exception e) {
                e.printStackTrace();
            }
            this.camera.startPreview(); // 开启预览
        }
    }

    @Override
    public final void surfaceCreated(SurfaceHolder holder) {
        this.surfaceReady = true;
    }

    @Override
    public final void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceReady = false;
    }
}
