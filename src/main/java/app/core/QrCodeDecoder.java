package app.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

/**
 * Reads the text of a QR code with ZXing. decodeBitmap and decodeLuminance give "" when no
 * readable code is found; the reader turns that into a DecodeException. text is the code's text
 * without surrounding whitespace.
 */
final class QrCodeDecoder {

    /** Images are sampled down until their longer side is at most this many pixels. */
    private static final int MAX_SIDE = 2048;

    final String text;

    QrCodeDecoder(String qrResult) {
        this.text = qrResult.trim();
    }

    static int calculateInSampleSize(BitmapFactory.Options options) {
        int sampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIDE) {
            sampleSize *= 2;
        }
        return sampleSize;
    }

    static String decodeBitmap(Bitmap image) {
        int width = image.getWidth();
        int height = image.getHeight();
        int[] pixels = new int[width * height];
        image.getPixels(pixels, 0, width, 0, 0, width, height);
        return decodeLuminance(new RGBLuminanceSource(width, height, pixels));
    }

    static String decodeLuminance(LuminanceSource source) {
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
        } catch (ReaderException e) {
            return "";
        }
    }

    static final class DecodeException extends Exception {
    }
}
