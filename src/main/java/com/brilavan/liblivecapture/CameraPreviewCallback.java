/*
 * Rewrites each camera preview frame in place into the byte order the encoder was matched to, I420
 * from YV12 or NV12 from NV21, turning it 90 degrees clockwise when the owner's sizeSwapped is
 * set, then passes it to the owner's encoder. The owner's convertBuffer is the scratch copy, sized
 * on first use; startRecord nulls it so that a new preview size gets a new buffer.
 */
package com.brilavan.liblivecapture;

import android.graphics.ImageFormat;
import android.hardware.Camera;

final class CameraPreviewCallback implements Camera.PreviewCallback {
    final CameraRecorder owner;

    CameraPreviewCallback(CameraRecorder owner_) {
        owner = owner_;
    }

    @Override
    public final void onPreviewFrame(byte[] data, Camera camera) {
        if(!owner.previewing)
            return;

        if (this.owner.convertBuffer == null) {
            owner.convertBuffer = new byte[data.length];
        }
        int width = owner.previewWidth;
        int height = owner.previewHeight;
        if (this.owner.previewFormat == ImageFormat.YV12) { // YV12 -> I420: swap the U and V planes
            System.arraycopy(data, 0, this.owner.convertBuffer, 0, width * height);
            // YV12 stores V before U; for 640x480, Y is 307200 bytes, and U is read from 384000
            // and written at 307200.
            System.arraycopy(data, width * height + width * height / 4, this.owner.convertBuffer, width * height, width * height / 4); // Cb (U)
            System.arraycopy(data, width * height, this.owner.convertBuffer, width * height + width * height / 4, width * height / 4); // Cr (V)
            if (this.owner.sizeSwapped) {
                // rotate the planar frame by 90 degrees back into data
                int count = 0;
                // Y
                for (int i = 0; i < width; i++) {
                    // Output row i is source column i read bottom to top, so the result is height
                    // wide and width tall; for a 4x2 frame the first two bytes are source bytes 4
                    // and 0.
                    for (int j = height - 1; j >= 0; j--) {
                        data[count++] = this.owner.convertBuffer[j * width + i];
                    }
                }
                // U
                count = width * height;
                for (int i = 0; i < width / 2; i++) {
                    for (int j = height / 2 - 1; j >= 0; j--) {
                        data[count++] = this.owner.convertBuffer[width * height + j * width / 2 + i];
                    }
                }
                // V
                count = width * height + width * height / 4;
                for (int i = 0; i < width / 2; i++) {
                    for (int j = height / 2 - 1; j >= 0; j--) {
                        data[count++] = this.owner.convertBuffer[width * height * 5 / 4 + j * width / 2 + i];
                    }
                }
            } else {
                System.arraycopy(this.owner.convertBuffer, 0, data, 0, width * height * 3 / 2);
            }
        } else { // NV21 -> NV12: swap each interleaved chroma byte pair
            System.arraycopy(data, 0, this.owner.convertBuffer, 0, width * height);
            // Stops before the last byte so that j + 1 stays in range; for 640x480 the last pair
            // swapped is 460798 and 460799.
            for (int j = width * height; j < width * height * 3 / 2 - 1; j += 2) {
                this.owner.convertBuffer[j] = data[j + 1];
                this.owner.convertBuffer[j + 1] = data[j];
            }
            if (this.owner.sizeSwapped) {
                // rotate the semi-planar frame by 90 degrees back into data
                int count = 0;
                // Y
                for (int i = 0; i < width; i++) {
                    for (int j = height - 1; j >= 0; j--) {
                        data[count++] = this.owner.convertBuffer[j * width + i];
                    }
                }
                // U V
                count = width * height * 3 / 2 - 1;
                // Fills from the end backwards, with i on the V byte of each column pair, writing
                // V then U so that pairs keep U-V order; the top row of the last pair column ends
                // up last.
                for (int i = width - 1; i > 0; i -= 2) {
                    for (int j = 0; j < height / 2; j++) {
                        data[count--] = this.owner.convertBuffer[width * height + j * width + i];
                        data[count--] = this.owner.convertBuffer[width * height + j * width + i - 1];
                    }
                }
            } else {
                System.arraycopy(this.owner.convertBuffer, 0, data, 0, width * height * 3 / 2);
            }
        }

        // Checked again since stopRecord may clear the flag while the frame is converted; the
        // timestamp is wall-clock microseconds, not the camera's.
        if (owner.previewing) {
            long timestamp = System.currentTimeMillis() * 1000;
            owner.encoder.encode(data, timestamp);
        }
    }
}
