/*
 * Reads a recovery code from a QR image chosen from storage or from a camera scan, and turns it
 * into a master password. Each button first checks its runtime permission; if it is missing, a
 * request is posted, and onRequestPermissionsResult starts the same action based on the request
 * code. onActivityResult gets the code text, Base64-decodes it, splits it at a dot, builds the
 * password from the first part and takes the salt from the stored records. It then decrypts the
 * second part through a callback. On success, PasswordActivity is opened and its result is handed
 * back as this activity's result, with the LOCK extra passed along.
 */
package app.core;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.CursorIndexOutOfBoundsException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.core.content.ContextCompat;
import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.pojo.Blob;
import com.google.gson.Gson;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

/**
 * This activity allows users to read a recovery QR code,
 * either from an image file or with the camera.
 */
public class QrCodeReaderActivity extends BaseActivity {

    /**
     * These are compile-time constants, which lets the switch statements below use them as case
     * labels. The three activity-result codes and the two permission codes must stay distinct,
     * since both result handlers branch on them.
     */
    private final int requestPickImage = 1;
    private final int requestCameraScan = 2;
    private final int requestShowPassword = 3;
    private final int requestStoragePermission = 4;
    private final int requestCameraPermission = 5;
    /**
     * Set from the incoming LOCK extra, which defaults to false when absent, and passed on to
     * PasswordActivity only when true.
     */
    private boolean lockMode = false;

    @Override
    protected int getContentView() {
        return R.layout.activity_qr_code_reader;
    }

    @Override
    protected void loadContentViews() {
        Intent intent = getIntent();
        if(intent != null) {
            lockMode = intent.getBooleanExtra("LOCK", false);
        }
        final QrCodeReaderActivity activity = this;
        findViewById(R.id.QRFileLocalButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int requestCode = requestStoragePermission;
                String permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                // Without storage permission the pick is not started. The request goes out with
                // code requestStoragePermission and resumes in onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == requestStoragePermission) {
                        // Opens the system image picker; its result comes back to onActivityResult
                        // under requestPickImage.
                        Intent actionPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        try {
                            // The catch keeps a device with no picker app from crashing, and the
                            // tap then has no visible effect.
                            startActivityForResult(actionPickIntent, requestPickImage);
                        } catch (ActivityNotFoundException e) {
                            e.getMessage();
                        }
                    }
                    if (requestCode == requestCameraPermission) {
                        Intent cameraIntent = new Intent(activity, CameraScanActivity.class);
                        startActivityForResult(cameraIntent, requestCameraScan);
                    }
                }
                else {
                    // A Handler created here uses this thread's looper, so the request runs on a
                    // later turn of that loop, after the click handler returns.
                    new Handler().post(new PermissionRequestRunnable(activity, permission, requestCode));
                }
            }
        });

        // The button is made visible at the end of this method only when a camera is found;
        // nothing here hides it.
        Button cameraButton = findViewById(R.id.QRFileCameraButton);
        cameraButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code requestCameraPermission makes a later permission grant resume the camera scan.
                int requestCode = requestCameraPermission;
                String permission = Manifest.permission.CAMERA;
                if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                    if (requestCode == requestStoragePermission) {
                        Intent actionPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        try {
                            startActivityForResult(actionPickIntent, requestPickImage);
                        } catch (ActivityNotFoundException e) {
                            e.getMessage();
                        }
                    }
                    if (requestCode == requestCameraPermission) {
                        Intent cameraIntent = new Intent(activity, CameraScanActivity.class);
                        startActivityForResult(cameraIntent, requestCameraScan);
                    }
                }
                else {
                    new Handler().post(new PermissionRequestRunnable(activity, permission, requestCode));
                }
            }
        });
        final PackageManager pm = getPackageManager();
        // Three checks run in order: the camera feature, then the front camera feature, then the
        // camera count from the Camera API. Any one that succeeds is enough.
        boolean hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA);
        if (!hasCamera) {
            hasCamera = pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        }
        if(!hasCamera) {
            hasCamera = (Camera.getNumberOfCameras() > 0);
        }
        if(hasCamera) {
            cameraButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // grantResults can be empty when the request is interrupted; only the first entry is
        // checked, because each request asks for one permission.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        {
            if (ContextCompat.checkSelfPermission(this, permissions[0]) == PackageManager.PERMISSION_GRANTED)
            {
                // Codes other than the two permission codes fall through with no action and no
                // error shown.
                switch (requestCode) {
                    case requestStoragePermission:
                        Intent actionPickIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                        try {
                            startActivityForResult(actionPickIntent, requestPickImage);
                        } catch (ActivityNotFoundException e) {
                            e.getMessage();
                        }
                        break;
                    case requestCameraPermission:
                        Intent cameraIntent = new Intent(this, CameraScanActivity.class);
                        startActivityForResult(cameraIntent, requestCameraScan);
                        break;
                }
            }
            else {
                showErrorSnackbar(findViewById(R.id.activity_qr_code_reader_parent), getString(R.string.qr_code_reader_error_permission), 3000);
            }
        }
        else {
            showErrorSnackbar(findViewById(R.id.activity_qr_code_reader_parent), getString(R.string.qr_code_reader_error_permission), 3000);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result without an Intent, for example when the picker is dismissed, is ignored
        // entirely.
        if(data == null) {
            return;
        }
        BusProvider.getInstance().register(this);
        // This is the PasswordActivity result, started below with requestShowPassword. It is passed
        // straight back as this activity's result, and the activity closes.
        if(requestCode == requestShowPassword) {
            setResult(Activity.RESULT_OK, data);
            finish();
            return;
        }
        String text = null;
        // A non-OK result is reported as "DECODE" plus the code; for example, RESULT_CANCELED (0)
        // gives "DECODE0".
        if (resultCode != Activity.RESULT_OK && data != null) {
            Analytics.track("recovery-code", null, new ErrorReport("error-recovery-code", "DECODE" + String.valueOf(resultCode), ErrorReport.Category.OTHER, "Loading failed."), false);
            showErrorSnackbar(this.findViewById(R.id.activity_qr_code_reader_parent),
                   getString(R.string.qr_code_reader_error_failed), 3000);
            return;
        }
        switch(requestCode){
            case requestCameraScan: {
                // The scan screen returns the decoded text as the Intent's data URI, so toString
                // gives the raw code string.
                text = data.getData().toString();
                break;
            }
            case requestPickImage: {
                // Get the Uri of the selected file
                try {
                    Uri selectedImageUri = data.getData();
                    ContentResolver contentResolver = getContentResolver();
                    Bitmap image = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // openInputStream throws FileNotFoundException when the URI cannot be opened,
                    // and the catch below handles it.
                    InputStream inputStream = contentResolver.openInputStream(selectedImageUri);
                    options.inSampleSize = QrCodeDecoder.calculateInSampleSize(options);
                    options.inJustDecodeBounds = false;
                    image = BitmapFactory.decodeStream(inputStream, null, options);
                    // The stream is closed once the bitmap is decoded; a failure while closing is
                    // ignored, since the image is already in memory.
                    try { inputStream.close(); } catch (IOException ignored) { }
                    if(image != null) {
                        String qrResult = QrCodeDecoder.decodeBitmap(image);
                        // decodeBitmap's empty string means no QR code was found, and that case
                        // takes the same failure path as an unreadable image.
                        if(!qrResult.equals("")) {
                            text = new QrCodeDecoder(qrResult).text;
                        }
                        else {
                            throw new QrCodeDecoder.DecodeException();
                        }
                    }
                    else
                    {
                        throw new QrCodeDecoder.DecodeException();
                    }
                } catch (QrCodeDecoder.DecodeException | CursorIndexOutOfBoundsException | FileNotFoundException e) {
                    // resultCode is RESULT_OK (-1) by this point, so the label is always "FILE-1".
                    Analytics.track("recovery-code", null, new ErrorReport("error-recovery-code", "FILE" + String.valueOf(resultCode), ErrorReport.Category.OTHER, "Loading from file failed."), false);
                    showErrorSnackbar(this.findViewById(R.id.activity_qr_code_reader_parent),
                           getString(R.string.qr_code_reader_error_failed), 3000);
                    return;
                }
                break;
            }
            default: {
                // Any other request code stops here without trying to decrypt.
                return;
            }
        }
        final BaseActivity activity = this;
        AccountManager manager = AccountManager.getInstance();
        RecoveryCodeCallback<String> recCodeCallback = new RecoveryCodeCallback<String>() {
            // An empty master password shows the saving-failed snackbar instead. A non-empty one
            // opens PasswordActivity with code 3, and that result comes back through the requestShowPassword
            // branch.
            @Override
            public void onResult(String masterPassword) {
                if (!masterPassword.isEmpty()){
                    Analytics.track("recovery-code", null, null, false);
                    Intent intent = new Intent(activity, PasswordActivity.class);
                    intent.putExtra("MASTER_PASSWORD", masterPassword);
                    // The target sees LOCK only in lock mode, so an absent extra stands for false.
                    if(lockMode) {
                        intent.putExtra("LOCK", true);
                    }
                    startActivityForResult(intent, requestShowPassword);
                }
                else {
                    showErrorSnackbar(findViewById(R.id.activity_qr_code_reader_parent),
                            getString(R.string.qr_code_reader_saving_failed), 3000);
                }
            }
            @Override
            public void onError(String message) {
                // The message is not shown; every decryption or format error gets the same
                // tracking label and snackbar.
                Analytics.track("recovery-code", null,
                        new ErrorReport("error-recovery-code", "DECRYPT", ErrorReport.Category.OTHER, "Decrypting failed."), false);
                showErrorSnackbar(findViewById(R.id.activity_qr_code_reader_parent),
                        getString(R.string.qr_code_reader_error_failed), 3000);
            }
        };
        // The "records" preference must hold JSON for a Blob; if it is missing, Gson returns null
        // and getSalt throws a NullPointerException.
        String records = Prefs.getString("records");
        final String salt = new Gson().fromJson(records, Blob.class).getSalt();
        byte[] bytes;
        try {
             // URL_SAFE expects '-' and '_' in place of '+' and '/', and NO_WRAP expects no line
             // breaks; malformed input throws IllegalArgumentException, which is caught below.
             bytes = Base64.decode(text.getBytes("UTF-8"), Base64.URL_SAFE | Base64.NO_WRAP);
            String input = new String(bytes);
            // The split is on a literal dot and needs exactly two parts. "abc.def" passes, "a.b.c"
            // gives three parts, and "abc." gives one, because split drops trailing empty strings.
            String[] parts = input.split("\\.");
            if (parts.length != 2) {
                recCodeCallback.onError("Encrypted recovery code string does not have a proper delimiter");
                return;
            }
            // The key is the fixed prefix joined with the first part, and the second part is the
            // ciphertext.
            final String password = "RECOVERY_CODE_SECRET_PLACEHOLDER" + parts[0];
            final String encryptedMasterPassword = parts[1];
            final AccountManager.DecryptTask decryptTask = new AccountManager.DecryptTask(manager, encryptedMasterPassword, recCodeCallback);
            // The outcome arrives through decryptTask, which reports to recCodeCallback, not
            // through a return value, so nothing after this call depends on it.
            CryptoService.decrypt(password, salt, decryptTask);
        }
        catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // Bad Base64 or encoding errors go through the same onError path as a failed
            // decryption.
            recCodeCallback.onError(e.toString());
            return;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_activity_help, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_help: {
                Intent intent = new Intent(this, HelpActivity.class);
                // The help screen receives the topic id as an int extra under "topic".
                intent.putExtra("topic", R.id.help_topic_qrcode);
                startActivity(intent);
                break;
            }
            default:
                // Other items go to the superclass, but the method still returns true, so every
                // item counts as handled here.
                super.onOptionsItemSelected(item);
                break;
        }

        return true;
    }

    @Override
    protected String getUpstreamViewName() {
        return "Qr Code Reader View";
    }
}
