/*
 * Opens the camera in onResume and shows it through a CameraPreview wired to a frame callback and
 * an autofocus callback, then tries to decode each preview frame. The first frame that yields text
 * releases the camera and returns that text. onPause drops pending refocus runs and releases the
 * camera, so it is held only while the activity is resumed. When no camera can be opened, the
 * activity shows a toast and closes.
 */
package com.quanenor.tma.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.quanenor.tma.application.App;
import com.quanenor.tma.lomzampt.R;

import app.geo.CameraPreview;

/**
 * Scans a voucher's QR code with the camera and returns its text as "voucherId" (RESULT_OK) to
 * VoucherAccountsActivity.
 */
public class VoucherScannerActivity extends Activity {
    private Camera camera;
    private Handler handler = new Handler();

    /**
     * Decodes a QR code from a camera frame; only the frame's luminance (its first width*height
     * bytes, as in NV21) is read. Returns null when no code is found.
     */
    static String decode(byte[] data, int width, int height) {
        // The crop rectangle is the whole frame, with left and top at 0 and the full width and
        // height. The final false means the image is not mirrored horizontally.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false);
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return null;
        }
    }

    private final Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
        @Override
        public void onPreviewFrame(byte[] data, Camera cam) {
            // The size is read from the camera on each frame, so width and height match the
            // current preview setting that produced the buffer.
            Camera.Size size = cam.getParameters().getPreviewSize();
            String voucherId = decode(data, size.width, size.height);
            if (voucherId != null) {
                // Released before finish so that no further frames are decoded; releaseCamera also
                // clears the preview callback.
                releaseCamera();
                setResult(RESULT_OK, new Intent().putExtra("voucherId", voucherId));
                finish();
            }
        }
    };

    // Focus again a second after each autofocus pass, so a code moved closer gets sharp.
    private final Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
        @Override
        public void onAutoFocus(boolean success, Camera cam) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The camera field is null once released, so a refocus run that fires after a
                    // successful scan does nothing.
                    if (camera != null) {
                        camera.autoFocus(autoFocusCallback);
                    }
                }
            }, 1000);
        }
    };

    private void releaseCamera() {
        if (camera != null) {
            // The callback is cleared before release, so no frame is delivered to a camera that is
            // being torn down.
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voucher_scanner);
        findViewById(R.id.top_bar_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        try {
            // Camera.open() with no id opens the first back-facing camera and returns null when
            // there is none. It throws RuntimeException when the camera is in use or blocked, and
            // both outcomes are handled below.
            camera = Camera.open();
        } catch (RuntimeException e) {
            camera = null;
        }
        if (camera == null) {
            App.getInstance().showToast(R.string.scanner_camera_unavailable);
            finish();
            return;
        }
        FrameLayout previewLayout = (FrameLayout) findViewById(R.id.scanner_preview);
        // Removes the preview from an earlier resume, since each resume opens a new Camera.
        previewLayout.removeAllViews();
        previewLayout.addView(new CameraPreview(this, camera, previewCallback, autoFocusCallback));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pending refocus runs are dropped before the camera is released, so none fires against
        // the released camera.
        handler.removeCallbacksAndMessages(null);
        releaseCamera();
    }
}
