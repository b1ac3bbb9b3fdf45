/*
 * Defers a single-permission request for the reader activity; when posted to a Handler, run asks
 * for the permission, and the answer arrives in onRequestPermissionsResult with the stored code.
 */
package app.core;

import androidx.core.app.ActivityCompat;

final class PermissionRequestRunnable implements Runnable {

    private QrCodeReaderActivity activity;
    private String permission;
    private Integer requestCode;
    PermissionRequestRunnable(QrCodeReaderActivity activity, String permission, Integer requestCode) {
        this.activity = activity;
        this.permission = permission;
        this.requestCode = requestCode;
    }

    @Override
    public final void run() {
        // requestCode is unboxed here, so it must not be null.
        ActivityCompat.requestPermissions(activity, new String[]{ permission }, requestCode);
    }

}
