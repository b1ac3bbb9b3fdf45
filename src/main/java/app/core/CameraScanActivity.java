package app.core;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;

/**
 * Scans a QR code with the camera (a device, through android.hardware.Camera) and returns its
 * text as the result's data. Without a camera (as under a host with no hardware) or when the
 * camera fails, it returns RESULT_CANCELED with an empty intent, which QrCodeReaderActivity
 * reports as a failed read.
 */
@SuppressWarnings("deprecation")
public class CameraScanActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

    private Camera camera;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (Camera.getNumberOfCameras() == 0) {
            fail();
            return;
        }
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        preview.getHolder().addCallback(this);
    }

    private void fail() {
        setResult(RESULT_CANCELED, new Intent());
        finish();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            camera = Camera.open();
            camera.setPreviewDisplay(holder);
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            fail();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = QrCodeDecoder.decodeLuminance(new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false));
        if (!text.isEmpty()) {
            setResult(RESULT_OK, new Intent().setData(Uri.parse(text)));
            finish();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.release();
            camera = null;
        }
    }
}
