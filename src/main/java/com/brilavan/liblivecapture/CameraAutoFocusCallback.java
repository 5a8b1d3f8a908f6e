/*
 * Passed to Camera.autoFocus on each touch-down; the focus result is received and nothing is done
 * with it.
 */
package com.brilavan.liblivecapture;

import android.hardware.Camera;

final class CameraAutoFocusCallback implements Camera.AutoFocusCallback {
    final CameraRecorder owner;

    CameraAutoFocusCallback(CameraRecorder owner_) {
        this.owner = owner_;
    }

    @Override
    public final void onAutoFocus(boolean success, Camera thisCamera) {
    }
}
