/*
 * Ties the camera to the preview surface: the camera is opened and attached when the surface is
 * created, reconfigured and restarted on each size or format change, and released when the surface
 * is destroyed. activity.camera is null whenever no camera is held, which every method checks.
 */
package renvorix.iraira;

import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;

class SurfaceCallback implements SurfaceHolder.Callback {
    final MainActivity activity;

    SurfaceCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (activity.camera == null) {
            // Camera.open() returns null on a device without a back-facing camera.
            activity.camera = Camera.open();
        }
        if (activity.camera != null) {
            try {
                activity.camera.setPreviewDisplay(activity.surfaceHolder);
            } catch (IOException ioException) {
                // On failure the camera is released and set to null, so surfaceChanged skips it.
                activity.camera.setPreviewCallback(null);
                activity.camera.stopPreview();
                activity.camera.release();
                activity.camera = null;
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        if (activity.camera != null) {
            activity.camera.setPreviewCallback(null);
            activity.camera.stopPreview();

            activity.configureCamera();

            activity.camera.setPreviewCallback(activity.previewCallback);
            activity.camera.startPreview();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (activity.camera != null) {
            activity.camera.setPreviewCallback(null);
            activity.camera.stopPreview();
            activity.camera.release();
            activity.camera = null;
        }
    }
}
