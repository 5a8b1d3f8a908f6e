package device;

import android.graphics.SurfaceTexture;
import android.os.Handler;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the SurfaceTexture that the camera previews into (a shadow, named in
 * robolectric.properties): each camera frame advances its timestamp and reaches its frame listener.
 */
@Implements(SurfaceTexture.class)
public class SurfaceTextureDevice {
    @RealObject
    private SurfaceTexture realTexture;
    private volatile long timestamp;
    private volatile SurfaceTexture.OnFrameAvailableListener listener;

    @Implementation
    protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener listener, Handler handler) {
        this.listener = listener;
    }

    @Implementation
    protected long getTimestamp() {
        return timestamp;
    }

    void frameAvailable(long timestampNs) {
        timestamp = timestampNs;
        if (listener != null) listener.onFrameAvailable(realTexture);
    }
}
