/*
 * Java peer of a native renderer from the KplayerTextureRender library. The constructor creates
 * the native handle that every native call takes. onFrameAvailable sets the flag
 * LiveRecorder.renderUpdate waits for before pulling camera frames.
 */
package com.brilavan.liblivecapture;

import android.graphics.SurfaceTexture;

public class UnityTextureRender implements SurfaceTexture.OnFrameAvailableListener {

    private native long renderInit();
    native void renderRelease(long renderHandle);
    native int getMediaTexture(long renderHandle);
    native void bindUnityTexture(long renderHandle, int primary, int width, int height);
    native void renderUpdate(long renderHandle, float[] transformMatrix);

    static {
        System.loadLibrary("KplayerTextureRender");
    }

    long nativeHandle = 0;
    SurfaceTexture surfaceTexture = null;
    boolean frameAvailable = false;
    long lastTimestamp = 0;

    public UnityTextureRender() {
        nativeHandle = renderInit();
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        frameAvailable = true;
    }
}
