/*
 * Shows a live camera preview on a SurfaceView for a Camera supplied by the caller. The view
 * registers itself as its own holder callback. surfaceCreated binds the camera to the surface.
 * surfaceChanged restarts the preview with a fixed 90-degree rotation, the given preview callback
 * and an autofocus request. surfaceDestroyed leaves the camera untouched.
 */
package app.geo;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.AutoFocusCallback;
import android.hardware.Camera.PreviewCallback;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private Camera camera;
    private AutoFocusCallback autoFocusCallback;
    private PreviewCallback previewCallback;

    public CameraPreview(Context context, Camera camera, PreviewCallback previewCallback, AutoFocusCallback autoFocusCallback) {
        super(context);
        this.camera = camera;
        this.previewCallback = previewCallback;
        this.autoFocusCallback = autoFocusCallback;

        holder = getHolder();
        holder.addCallback(this);
        // Push-buffer type matters only on old Android releases; newer ones ignore it and set the
        // type themselves.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera.setPreviewDisplay(holder);

        } catch (IOException e) {
            Log.e("DBG", "Error setting camera preview1: " + e.getMessage());

        } catch (Exception e) {
            Log.e("DBG", "Error setting camera preview2: " + e.getMessage());
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // No surface means there is nothing to draw into yet, so the restart is skipped.
        if (this.holder.getSurface() == null) {
            return;
        }

        try {
            // Stopped first so the preview can be reconfigured; a failure here is ignored so the
            // restart below is still attempted.
            camera.stopPreview();

        } catch (Exception e) {

        }

        try {
            camera.setDisplayOrientation(90);

            camera.setPreviewDisplay(this.holder);

            camera.setPreviewCallback(this.previewCallback);

            camera.startPreview();

            // Autofocus is only valid while the preview runs, so it must follow startPreview.
            camera.autoFocus(autoFocusCallback);

        } catch (Exception e) {
            Log.d("DBG", "Error starting camera preview: " + e.getMessage());
        }
    }
}
