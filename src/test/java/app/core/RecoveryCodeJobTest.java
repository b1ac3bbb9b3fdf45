/*
 * Tests recovering the master password from a QR recovery code in QrCodeReaderActivity started
 * with LOCK. The code has the form prefix, dot, ciphertext, encoded as URL-safe Base64. The
 * ciphertext is the master password encrypted under a key derived from the fixed secret plus the
 * prefix, salted with the stored vault's salt. The first test renders the code as a PNG, serves it
 * through the shadowed content resolver and returns it as the picker's result; the reader then
 * starts PasswordActivity with the password. The second test hands a code without a dot straight
 * to onActivityResult and expects the failure text.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.view.View;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.telteno.key.internal.pojo.Blob;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/** The forgot-password screen opens QrCodeReaderActivity; a recovery code gives the master password. */
@RunWith(RobolectricTestRunner.class)
public class RecoveryCodeJobTest {

    private static QrCodeReaderActivity start() {
        // The reader forwards LOCK to PasswordActivity, as the first test asserts.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), QrCodeReaderActivity.class).putExtra("LOCK", true);
        return Robolectric.buildActivity(QrCodeReaderActivity.class, intent).setup().get();
    }

    private static String code(String text) {
        // URL_SAFE avoids '+' and '/', and NO_WRAP keeps the code on one line, so it passes
        // unchanged through a Uri and a QR payload.
        return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE | Base64.NO_WRAP);
    }

    /** The QR image as a PNG file's bytes (made on the JVM, so no native graphics are needed). */
    private static byte[] qrPng(String text) throws Exception {
        // The matrix is sized to 400 by 400 pixels; in the loop below, set cells become black
        // pixels and unset cells become white.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400);
        BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 400; y++)
            for (int x = 0; x < 400; x++)
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO runs on the JVM alone, so the PNG bytes can be made without Android's graphics.
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    @Test
    public void qrImageGivesTheMasterPassword() throws Exception {
        EntriesTestVault.open();
        // The salt is read from the stored vault blob, so the key matches the one the reader
        // derives for this vault.
        String salt = new Gson().fromJson(Prefs.getString("records"), Blob.class).getSalt();
        // The derivation input is the fixed secret joined with the part before the dot, so the
        // reader can rebuild it from the code alone.
        String key = CryptoService.deriveKey("RECOVERY_CODE_SECRET_PLACEHOLDER" + "r3c0very", salt);
        String recovery = code("r3c0very." + CryptoService.encrypt("Correct-Horse-9", key));
        Uri image = Uri.parse("content://media/external/images/media/7");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(image, new ByteArrayInputStream(qrPng(recovery)));
        // The reader needs this permission to open the picked image.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        QrCodeReaderActivity activity = start();
        // The camera button is hidden in this setup, so only the local file button is used.
        assertEquals(View.GONE, activity.findViewById(R.id.QRFileCameraButton).getVisibility());
        activity.findViewById(R.id.QRFileLocalButton).performClick();
        Intent pick = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // Returning the image Uri as the ACTION_PICK result starts decoding.
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(image));

        EntriesTestVault.waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent shown = shadowOf(activity).getNextStartedActivity();
        assertEquals(PasswordActivity.class.getName(), shown.getComponent().getClassName());
        assertEquals("Correct-Horse-9", shown.getStringExtra("MASTER_PASSWORD"));
        assertTrue(shown.getBooleanExtra("LOCK", false));

        PasswordActivity password = Robolectric.buildActivity(PasswordActivity.class, shown).setup().get();
        password.findViewById(R.id.password_use).performClick();
        assertEquals("Correct-Horse-9", shadowOf(password).getResultIntent().getStringExtra("MASTER_PASSWORD"));
    }

    @Test
    public void codeWithoutDotShowsTheFailure() {
        EntriesTestVault.open();
        QrCodeReaderActivity activity = start();
        // Here the code itself is the data Uri, given under request code 2; with no dot it cannot
        // be split into prefix and ciphertext.
        activity.onActivityResult(2, Activity.RESULT_OK, new Intent().setData(Uri.parse(code("no-delimiter-here"))));
        assertTrue(EntriesTestVault.texts(activity).contains(activity.getString(R.string.qr_code_reader_error_failed)));
    }
}
