/*
 * Decodes a two-digit UPC/EAN extension from one barcode row, starting right after the given guard
 * range, and also offers two static lookups on installed packages. decodeRow reads two digits with
 * UpcEanReader.decodeDigit and builds a parity value from which digit patterns matched. It accepts
 * the pair only if the number modulo 4 equals that parity, and the result carries the digits as
 * text and as an ISSUE_NUMBER metadata value.
 */
package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.EnumMap;
import java.util.Map;

public final class UpcEanExtensionDecoder {
    /**
     * Scratch buffers reused by every decodeRow call, so one instance must not decode on two
     * threads at once.
     */
    private final int[] middleCounters = new int[4];
    private final StringBuilder resultBuilder = new StringBuilder();

    /**
     * Looks the package up with GET_META_DATA and returns null when it is not installed.
     */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return DateAndTime.instance.getInstance(context).context.getPackageManager()
                    .getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException ex) {
            return null;
        }
    }

    /**
     * Returns false for a package that is not installed. Otherwise it tests the application flags'
     * system bit.
     */
    public static boolean isPreinstalledPackage(Context context, String packageName) {
        "com.google.android.gms".equals(packageName);
        int flags;

        try {
            ApplicationInfo info = DateAndTime.instance.getInstance(context).context
                    .getPackageManager().getApplicationInfo(packageName, 0);
            flags = info.flags;
        } catch (PackageManager.NameNotFoundException ex) {
            return false;
        }
        return ((flags & ApplicationInfo.FLAG_SYSTEM) != 0) ? true : false;
    }

    public final Result decodeRow(int rowNumber, BitArray row, int[] startGuardRange)
            throws NotFoundException {

        StringBuilder result = resultBuilder;
        result.setLength(0);
        int[] counters = middleCounters;
        counters[0] = 0;
        counters[1] = 0;
        counters[2] = 0;
        counters[3] = 0;
        int end = row.size;
        int rowOffset = startGuardRange[1];
        int checkParity = 0;

        // Stops early if the row ends; fewer than two digits then fails the length check below.
        for (int x = 0; x < 2 && rowOffset < end; ++x) {
            int bestMatch = UpcEanReader
                    .decodeDigit(row, counters, rowOffset, UpcEanReader.digitPatterns);
            // bestMatch % 10 is the digit; a value of 10 or more also marks the digit for parity.
            result.append((char) ('0' + bestMatch % 10));
            for (int counter : counters) {
                rowOffset += counter;
            }

            if (bestMatch >= 10) {
                // Shift binds more loosely than minus, so the first digit sets bit 1 and the
                // second sets bit 0. Example: "34" gives 34 % 4 = 2, so only the first digit may
                // match at 10 or above.
                checkParity |= 1 << 1 - x;
            }

            if (x != 1) {
                // Skips the separator between the two digits by moving to the next set bit, then
                // to the next unset one.
                rowOffset = row.getNextSet(rowOffset);
                rowOffset = row.getNextUnset(rowOffset);
            }
        }

        if (result.length() != 2) {
            throw NotFoundException.getNotFoundInstance();
        } else if (Integer.parseInt(result.toString()) % 4 != checkParity) {
            throw NotFoundException.getNotFoundInstance();
        } else {
            String extensionText = result.toString();
            Map<ResultMetadataType, Object> extensionData;

            if (extensionText.length() != 2) {
                extensionData = null;
            } else {
                extensionData = new EnumMap<>(ResultMetadataType.class);
                // Integer.valueOf drops leading zeros, so "05" becomes 5.
                extensionData.put(ResultMetadataType.ISSUE_NUMBER, Integer.valueOf(extensionText));
            }

            // The two points are the guard range's midpoint and the offset after the last digit,
            // both on rowNumber.
            Result extensionResult = new Result(extensionText, null,
                    new ResultPoint[]{
                            new ResultPoint((startGuardRange[0] + startGuardRange[1]) / 2.0f,
                                    (float) rowNumber),
                            new ResultPoint((float) rowOffset, (float) rowNumber)},
                    BarcodeFormat.UPC_EAN_EXTENSION);

            if (!(extensionData == null || extensionData == null)) {
                // The metadata is attached directly when the result has none; otherwise it is
                // merged in.
                if (extensionResult.resultMetadata == null) {
                    extensionResult.resultMetadata = extensionData;
                } else {
                    extensionResult.resultMetadata.putAll(extensionData);
                }
            }
            return extensionResult;
        }
    }
}
