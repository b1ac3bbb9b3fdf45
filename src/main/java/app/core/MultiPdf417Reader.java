/*
 * Decodes PDF417 barcodes. Pdf417Scanner finds the symbols in the image, and for each set of
 * corner points the reader estimates the minimum and maximum codeword width before handing the bit
 * matrix to BoxDetector.detect. Each decoded symbol becomes a Result carrying its error-correction
 * level and any extra PDF417 metadata, and decode returns the first one or throws
 * NotFoundException when there is none. Two static helpers answer device-feature queries and cache
 * each answer in a static field for the rest of the process.
 */
package app.core;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class MultiPdf417Reader implements BarcodeReader {
    public static Boolean sharedFlag;
    private static Boolean watchFeatureCache;
    private static Boolean cnFeatureCache;

    /**
     * Computed on the first call only, so later calls return the cached answer even for another
     * context. Below API 20 the answer is false.
     */
    @TargetApi(20)
    public static boolean isWatchDevice(Context context) {
        if (watchFeatureCache == null) {
            watchFeatureCache = Build.VERSION.SDK_INT >= 20 &&
                    context.getPackageManager().hasSystemFeature("android.hardware.type.watch");
        }
        return watchFeatureCache;
    }

    /**
     * Cached the same way as isWatchDevice; the answer is false below API 21.
     */
    @TargetApi(21)
    public static boolean hasCnGoogleFeature(Context context) {
        if (cnFeatureCache == null) {
            cnFeatureCache = Build.VERSION.SDK_INT >= 21 &&
                    context.getPackageManager().hasSystemFeature("cn.google");
        }
        return cnFeatureCache;
    }

    @Override
    public final Result decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, FormatException, PreallocatedException {

        List<Result> results = new ArrayList<>();
        Pdf417Detection.DetectorResult detectorResult = Pdf417Scanner.scan(image);
        // Each element of points holds eight corner points, any of which may be null.
        for (ResultPoint[] points : detectorResult.points) {
            BitMatrix matrix = detectorResult.bits;

            ResultPoint p0 = points[0];
            ResultPoint p1 = points[1];

            ResultPoint p4 = points[4];
            ResultPoint p5 = points[5];
            ResultPoint p6 = points[6];
            ResultPoint p7 = points[7];

            // For the minimum, a missing pair contributes Integer.MAX_VALUE. Distances between
            // points 6 and 2 and between points 7 and 3 are scaled by 17/18.
            int left = 0,
                    right = 0;
            if (p0 != null && p4 != null) {
                left = (int) Math.abs(p0.x - p4.x);
            } else {
                left = Integer.MAX_VALUE;
            }

            if (p6 != null && points[2] != null) {
                right = (int) Math.abs(p6.x - points[2].x);
            } else {
                right = Integer.MAX_VALUE;
            }

            int minCodewordWidth = Math.min(left, right * 17 / 18);
            int width;
            if (p1 != null && p5 != null) {
                width = (int) Math.abs(p1.x - p5.x);
            } else {
                width = Integer.MAX_VALUE;
            }

            if (p7 != null && points[3] != null) {
                right = (int) Math.abs(p7.x - points[3].x);
            } else {
                right = Integer.MAX_VALUE;
            }

            minCodewordWidth = Math.min(minCodewordWidth, Math.min(width, right * 17 / 18));
            // For the maximum, a missing pair counts as 0. Example: pair distances 36, 36, 40 and
            // 45 for 0–4, 6–2, 1–5 and 7–3 give a minimum of min(36, 34, 40, 42) = 34 and a
            // maximum of 42.
            left = 0;
            if (p0 != null && p4 != null) {
                left = (int) Math.abs(p0.x - p4.x);
            }

            width = 0;
            if (p6 != null && points[2] != null) {
                width = (int) Math.abs(p6.x - points[2].x);
            }

            int maxTopWidth = Math.max(left, width * 17 / 18);
            width = 0;
            if (p1 != null && p5 != null) {
                width = (int) Math.abs(p1.x - p5.x);
            }

            right = 0;
            if (p7 != null && points[3] != null) {
                right = (int) Math.abs(p7.x - points[3].x);
            }
            int maxCodewordWidth = Math.max(maxTopWidth, Math.max(width, right * 17 / 18));

            // Only points 4 to 7 and the two width bounds reach the detector.
            Pdf417Decoding.Builder decoderResult = BoxDetector.detect(matrix, p4, p5, p6, p7, minCodewordWidth, maxCodewordWidth);

            Result decodedData = new Result(decoderResult.text, decoderResult.rawBytes, points,
                    BarcodeFormat.PDF_417);
            decodedData.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL,
                    decoderResult.ecLevel);
            Pdf417Metadata extended =
                    ((Pdf417Metadata) decoderResult.extraMetadata);
            if (extended != null) {
                decodedData.putMetadata(ResultMetadataType.PDF417_EXTRA_METADATA, extended);
            }
            results.add(decodedData);
        }
        // Only the first decoded symbol is returned, even when several were found.
        Result[] decodeResults = results.toArray(new Result[results.size()]);
        if (decodeResults == null || decodeResults.length == 0 ||
                decodeResults[0] == null) {
            throw NotFoundException.getNotFoundInstance();
        } else {
            return decodeResults[0];
        }
    }

    /**
     * The reader keeps no instance state, so there is nothing to reset.
     */
    @Override
    public final void reset() {
    }
}
