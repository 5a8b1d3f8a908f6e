package device;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;

/**
 * Stand-in for the device's camera (a shadow of Camera, named in robolectric.properties): while
 * it previews, a frame in the preview format and size that the camera was set to reaches the
 * preview callback at the frame rate of its fps range, and the preview texture is told of it.
 */
@Implements(Camera.class)
public class CameraDevice extends ShadowCamera {
    private SurfaceTexture previewTexture;
    private Thread frames;

    @Implementation
    protected void setPreviewTexture(SurfaceTexture texture) {
        previewTexture = texture;
    }

    @Implementation
    @Override
    protected void startPreview() {
        super.startPreview();
        if (frames != null) return;
        Camera.Parameters parameters = getParameters();
        Camera.Size size = parameters.getPreviewSize();
        int format = parameters.getPreviewFormat();
        int[] fps = new int[2];
        parameters.getPreviewFpsRange(fps);
        frames = new Thread(() -> {
            for (int n = 0; ; n++) {
                try {
                    Thread.sleep(1000L * 1000 / fps[Camera.Parameters.PREVIEW_FPS_MAX_INDEX]);
                } catch (InterruptedException e) {
                    return;
                }
                invokePreviewCallback(frame(size.width, size.height, format, n));
                if (previewTexture != null) {
                    ((SurfaceTextureDevice) Shadow.extract(previewTexture)).frameAvailable(System.nanoTime());
                }
            }
        }, "camera-frames");
        frames.setDaemon(true);
        frames.start();
    }

    /** A moving luma ramp over flat chroma, laid out as YV12 or NV21. */
    private static byte[] frame(int width, int height, int format, int n) {
        byte[] frame = new byte[width * height * ImageFormat.getBitsPerPixel(format) / 8];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                frame[y * width + x] = (byte) (x + y + n);
            }
        }
        for (int i = width * height; i < frame.length; i++) {
            frame[i] = (byte) (format == ImageFormat.YV12 && i >= width * height * 5 / 4 ? 100 : 150);
        }
        return frame;
    }

    private void stopFrames() {
        if (frames == null) return;
        frames.interrupt();
        try {
            frames.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        frames = null;
    }

    @Implementation
    @Override
    protected void stopPreview() {
        stopFrames();
        super.stopPreview();
    }

    @Implementation
    @Override
    protected void release() {
        stopFrames();
        super.release();
    }
}
