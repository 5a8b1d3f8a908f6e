/*
 * Entry point driven from Unity. startPreview creates a native texture renderer and a
 * SurfaceTexture and starts the camera preview into it. renderUpdate copies the newest camera
 * frame into the bound Unity texture. startRecord starts the RTMP send thread, the microphone and
 * both encoders, whose frame consumers queue packets on the RtmpSender. Sender errors and info
 * come back through the listener methods and go to the named Unity object as JSON. startPreview
 * comes before startRecord, and stopRecord, which uses the camera, comes before stopPreview, which
 * releases it.
 */
package com.brilavan.liblivecapture;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class LiveRecorder implements RtmpSenderListener {
    /**
     * Event codes sent to Unity as the what field; SENDER_SENDTOOSLOW_ERROR is raised by
     * RtmpSender.isBufferFull.
     */
    public static final int SENDER_CONNECT_SUCCESS = 1;
    public static final int SENDER_CONNECT_DENIED = 10;
    public static final int SENDER_IO_ERROR = 11;
    public static final int SENDER_SENDTOOSLOW_ERROR = 12;
    /**
     * Facing values Unity passes in, mapped to camera ids by getCameraId.
     */
    public static final int CAMERA_FACING_BACK = 0;
    public static final int CAMERA_FACING_FRONT = 1;
    private final String tag = "LiveRecorder";
    private Activity activity;
    private CameraRecorder cameraRecorder;
    private AudioRecorder audioRecorder;
    private RtmpSender rtmpSender;
    private String unityObjectName;
    private String unityMethodName;
    private UnityTextureRender textureRender;
    private VideoFrameSender videoFrameSender;
    private AudioFrameSender audioFrameSender;

    /**
     * Defaults used until the setVideoRecordParams or setAudioRecordParams methods change them;
     * new values take effect at the next startRecord.
     */
    private int videoBitrate = 400000;
    private int audioSampleRate = 44100;
    private int audioChannelCount = 1;
    private int audioBitrate = 48000;


    public LiveRecorder(Activity activity) {
        this.activity = activity;

        // 初始化各种高层接口对象
        cameraRecorder = new CameraRecorder(activity);
        audioRecorder = new AudioRecorder();
        rtmpSender = new RtmpSender();
        // The sender reports its errors and info back to this object.
        rtmpSender.listener = this;

        videoFrameSender = new VideoFrameSender(this, rtmpSender);
        audioFrameSender = new AudioFrameSender(this, rtmpSender);
    }

    /**
     * Returns -1 for an unknown facing value or when no camera has that facing.
     */
    private int getCameraId(int cameraFacing){
        if(cameraFacing == CAMERA_FACING_BACK)
            return cameraRecorder.backCameraId;
        else if(cameraFacing == CAMERA_FACING_FRONT)
            return cameraRecorder.frontCameraId;
        else
            return -1;
    }

    public boolean isCameraSupported(int cameraFacing){
        return getCameraId(cameraFacing) >= 0;
    }

    @Override
    public void onRtmpSenderError(int code, int preciseCode) {
        if (unityObjectName == null || unityMethodName == null)
            return;

        // For code 12 and precise code 0 this sends {"what":12,"ext":0}; nothing is sent until
        // setObjectName has given both names.
        String jsonStr = "{\"what\":" + code + ",\"ext\":" + preciseCode + "}";
        UnityPlayer.UnitySendMessage(unityObjectName, unityMethodName, jsonStr);
    }

    @Override
    public void onRtmpSenderInfo(int code, int preciseCode) {
        if (unityObjectName == null || unityMethodName == null)
            return;

        String jsonStr = "{\"what\":" + code + ",\"ext\":" + preciseCode + "}";
        UnityPlayer.UnitySendMessage(unityObjectName, unityMethodName, jsonStr);
    }

    /**
     * updateTexImage only pulls a frame once a first one has arrived. frameAvailable is not
     * cleared afterwards, so from then on the timestamp comparison detects a new frame and keeps
     * the native render from running twice for one. This has to be called on the thread whose GL
     * context owns the texture.
     */
    public void renderUpdate() {
        if (textureRender == null)
            return;

        if (textureRender.surfaceTexture == null || !textureRender.frameAvailable)
            return;

        textureRender.surfaceTexture.updateTexImage();
        long ts = textureRender.surfaceTexture.getTimestamp();
        if (textureRender.lastTimestamp != ts) {
            textureRender.lastTimestamp = ts;
            // The SurfaceTexture's 4x4 texture transform, passed with each rendered frame.
            float[] mtx = new float[16];
            textureRender.surfaceTexture.getTransformMatrix(mtx);
            textureRender.renderUpdate(textureRender.nativeHandle, mtx);
        }
    }

    public void setAudioRecordParams(int sampleRate, int channelCount, int bitrate){
        audioSampleRate = sampleRate;
        audioChannelCount = channelCount;
        audioBitrate = bitrate;
    }

    public void setObjectName(String objectName, String methodName) {
        unityObjectName = objectName;
        unityMethodName = methodName;
    }

    public void setVideoRecordParams(int bitrate) {
        videoBitrate = bitrate;
    }

    public int startPreview(int unityTextureId, int cameraFacing, int sizeX, int sizeY, float frameRate) {
        int cameraId = getCameraId(cameraFacing);
        if(cameraId < 0)
            return -1;

        // A second start releases the first preview's camera, texture and render handle.
        if (textureRender != null)
            stopPreview();
        textureRender = new UnityTextureRender();
        if (textureRender.surfaceTexture == null) {
            textureRender.frameAvailable = false;
            // The native renderer supplies the GL texture that the camera's SurfaceTexture writes
            // into.
            int textureId = textureRender.getMediaTexture(textureRender.nativeHandle);
            textureRender.surfaceTexture = new SurfaceTexture(textureId);
            textureRender.surfaceTexture.setOnFrameAvailableListener(textureRender);
        }
        SurfaceTexture sourceSurface = textureRender.surfaceTexture;
        textureRender.bindUnityTexture(textureRender.nativeHandle, unityTextureId, sizeX, sizeY);
        cameraRecorder.startPreview(sourceSurface, cameraId, sizeX, sizeY, frameRate);
        return 0;
    }

    /**
     * Requires startPreview first, because it uses the opened camera and preview size. Returns 0
     * only if the audio parameters are accepted and both video and audio encoders configure;
     * otherwise everything started here is stopped again and -1 returned.
     */
    public int startRecord(String url){
        // 连接并启动发送线程
        rtmpSender.url = url;
        rtmpSender.running = true;
        rtmpSender.sendThread = new RtmpSendThread(rtmpSender);
        // The send thread starts before any frame is queued, with running already set so that the
        // frame senders accept packets.
        rtmpSender.sendThread.start();

        // 初始化录音
        audioRecorder.sampleRate = audioSampleRate;
        audioRecorder.channelCount = audioChannelCount;
        int channelConfig = audioChannelCount == 1 ? AudioFormat.CHANNEL_IN_MONO : AudioFormat.CHANNEL_IN_STEREO;
        // On ERROR_BAD_VALUE no AudioRecord is made, so the audio branch below fails and
        // startRecord returns -1; otherwise the AudioRecord gets four times the minimum buffer,
        // while each read uses the minimum.
        audioRecorder.bufferSize = AudioRecord.getMinBufferSize(audioRecorder.sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
        if (audioRecorder.bufferSize == AudioRecord.ERROR_BAD_VALUE) {
            Log.e("AudioRecorder", "Invalid audio record params");
        } else {
            audioRecorder.audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, audioRecorder.sampleRate, channelConfig,
                    AudioFormat.ENCODING_PCM_16BIT, audioRecorder.bufferSize * 4);
        }

        cameraRecorder.frameListener = videoFrameSender;
        audioRecorder.frameListener = audioFrameSender;

        // 初始化编码器
        cameraRecorder.convertBuffer = null;
        cameraRecorder.encoder.setOutputFile(cameraRecorder.outputPath);
        cameraRecorder.encoder.setFrameListener(cameraRecorder.frameListener);
        int width = cameraRecorder.previewWidth;
        int height = cameraRecorder.previewHeight;
        // CameraPreviewCallback rotates frames when sizeSwapped is set, so the encoder gets the
        // rotated dimensions.
        if (cameraRecorder.sizeSwapped) {
            width = cameraRecorder.previewHeight;
            height = cameraRecorder.previewWidth;
        }
        boolean retV = false;
        // Frames only reach the encoder after it has been configured, since previewing is set and
        // the callback installed only on success.
        if (cameraRecorder.encoder.configureVideo(width, height, cameraRecorder.matchedColorFormat, cameraRecorder.frameRate, videoBitrate)) {
            cameraRecorder.previewing = true;
            cameraRecorder.camera.setPreviewCallback(new CameraPreviewCallback(cameraRecorder));
            retV = true;
        }

        // 视频配置失败时音频仍然执行配置
        if (audioRecorder.audioRecord != null
                && audioRecorder.encoder.configureAudio(audioRecorder.channelCount, audioRecorder.sampleRate, audioBitrate)) {
            audioRecorder.recording = true;
            audioRecorder.encoder.setOutputFile(audioRecorder.outputPath);
            audioRecorder.encoder.setFrameListener(audioRecorder.frameListener);
            // The microphone starts here rather than on the capture thread, so that a stopRecord
            // that comes first cannot release it before the thread starts it.
            audioRecorder.audioRecord.startRecording();
            new AudioCaptureThread(audioRecorder).start();
        } else {
            retV = false;
        }
        if(!retV)
            stopRecord();

        return retV ? 0 : -1;
    }

    public void stopPreview() {
        if (cameraRecorder.camera != null) {
            cameraRecorder.camera.stopPreview();
            cameraRecorder.camera.release();
        }
        textureRender.surfaceTexture.release();
        textureRender.renderRelease(textureRender.nativeHandle);
        textureRender.nativeHandle = 0;
        textureRender = null;
    }

    public void stopRecord() {
        // Clearing previewing first makes the preview callback stop encoding before its encoder is
        // stopped; clearing recording makes the capture thread exit after its current read.
        cameraRecorder.previewing = false;
        cameraRecorder.camera.setPreviewCallback(null);
        cameraRecorder.encoder.stop();

        audioRecorder.recording = false;
        audioRecorder.encoder.stop();
        if (audioRecorder.audioRecord != null) {
            audioRecorder.audioRecord.stop();
            audioRecorder.audioRecord.release();
            audioRecorder.audioRecord = null;
        }

        // Joins the send thread last, after the capture sources have been stopped.
        rtmpSender.stop();
    }
}
