/*
 * Turns grayscale luminance into black and white bits using one threshold taken from a 32-bucket
 * histogram of pixel brightness. ˏ binarizes a single row: it buckets every pixel of that row and,
 * for rows of three or more pixels, tests a sharpened value of each interior pixel against the
 * threshold. ˋ builds its threshold from the middle three fifths of four sample rows, then applies
 * it to the whole luminance matrix. computeThreshold finds two histogram peaks and picks the
 * deepest valley between them, throwing PatternNotFoundException when the peaks are too close. The
 * buffer and histogram are instance state, so calls on one instance share them.
 */
package app.core;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

public class LocalBinarizer extends ExtendedFloatingActionButton.if_ {
    /**
     * Starts the buffer at length 0 so prepareHistogram grows it to the first width it sees.
     */
    private static final byte[] EMPTY_BUFFER = new byte[0];
    private byte[] buffer = EMPTY_BUFFER;
    /**
     * Each bucket covers 8 luminance levels, since 256 / 32 = 8.
     */
    private final int[] histogram = new int[32];

    public LocalBinarizer(GrayscaleSource source) {
        super(source);
    }

    @Override
    public final BitRow ˏ(int y, BitRow row) throws PatternNotFoundException {
        int x;
        GrayscaleSource source = this.ˏ;
        int width = source.width;
        // A missing or too-short row is replaced; otherwise every word of the reused row is
        // cleared so no earlier bits remain.
        if (row == null || row.size < width) {
            row = new BitRow(width);
        } else {
            x = row.bits.length;
            for (int i = 0; i < x; i++) {
                row.bits[i] = 0;
            }
        }
        prepareHistogram(width);
        x = width;
        byte[] localLuminances = source.getRow(y, this.buffer);
        int[] localBuckets = this.histogram;
        for (int x2 = 0; x2 < x; x2++) {
            // Luminance 200 falls into bucket 200 >> 3 = 25.
            int bucket = (localLuminances[x2] & 255) >> 3;
            localBuckets[bucket] = localBuckets[bucket] + 1;
        }
        int blackPoint = computeThreshold(localBuckets);
        // With fewer than three pixels there is no left and right neighbour, so each pixel is
        // compared directly.
        if (x < 3) {
            for (int x2 = 0; x2 < x; x2++) {
                if ((localLuminances[x2] & 255) < blackPoint) {
                    int word = x2 / 32;
                    row.bits[word] = row.bits[word] | (1 << (x2 & 31));
                }
            }
        } else {
            int left = localLuminances[0] & 255;
            int center = localLuminances[1] & 255;
            int column = 1;
            while (column < x - 1) {
                int right = localLuminances[column + 1] & 255;
                // Sharpened value is (4·center − left − right) / 2; left 100, center 120, right
                // 100 gives (480 − 200) / 2 = 140. The first and last pixels are never tested on
                // this path, so their bits stay clear.
                if (((((center << 2) - left) - right) / 2) < blackPoint) {
                    // Column 37 sets bit 37 & 31 = 5 of word 37 / 32 = 1.
                    int word = column / 32;
                    row.bits[word] = row.bits[word] | (1 << (column & 31));
                }
                column++;
                left = center;
                center = right;
            }
        }
        return row;
    }

    @Override
    public BitGrid ˋ() throws PatternNotFoundException {
        int y;
        GrayscaleSource source = this.ˏ;
        int width = source.width;
        int height = source.height;
        BitGrid matrix = new BitGrid(width, height);
        prepareHistogram(width);
        int[] localBuckets = this.histogram;
        // Samples the rows at one to four fifths of the height; a height of 100 gives rows 20, 40,
        // 60 and 80.
        for (y = 1; y < 5; y++) {
            byte[] luminances = source.getRow((height * y) / 5, this.buffer);
            // Only columns from width/5 up to just below 4·width/5 are counted, so edge pixels do
            // not shape the threshold.
            int right = (width << 2) / 5;
            for (int x = width / 5; x < right; x++) {
                int bucket = (luminances[x] & 255) >> 3;
                localBuckets[bucket] = localBuckets[bucket] + 1;
            }
        }
        int blackPoint = computeThreshold(localBuckets);
        // The full matrix is row-major, so pixel (x, y) sits at y·width + x.
        byte[] localLuminances = source.getMatrix();
        for (y = 0; y < height; y++) {
            int offset = y * width;
            for (int x2 = 0; x2 < width; x2++) {
                if ((localLuminances[offset + x2] & 255) < blackPoint) {
                    // Each matrix row starts rowSize words in, and x picks a word by x / 32 and a
                    // bit by x & 31.
                    int index = matrix.rowSize * y + x2 / 32;
                    matrix.bits[index] = matrix.bits[index] | (1 << (x2 & 31));
                }
            }
        }
        return matrix;
    }

    @Override
    public ExtendedFloatingActionButton.if_ ˎ(GrayscaleSource newSource) {
        // Gives the new source its own instance, so it shares no buffer or histogram with this
        // one.
        return new LocalBinarizer(newSource);
    }

    /**
     * Grows the buffer only when it is too short, and zeroes all 32 buckets so counts from an
     * earlier call do not leak in.
     */
    private void prepareHistogram(int size) {
        if (this.buffer.length < size) {
            this.buffer = new byte[size];
        }
        for (int i = 0; i < 32; i++) {
            this.histogram[i] = 0;
        }
    }

    /**
     * The first peak is the tallest bucket, lowest index on ties. The second peak maximises count
     * × distance², so a smaller bucket far away can beat a tall neighbour. An all-zero histogram
     * makes both peaks 0 and throws.
     */
    private static int computeThreshold(int[] buckets) throws PatternNotFoundException {
        int maxBucketCount = 0;
        int firstPeakIndex = 0;
        int firstPeakSize = 0;
        for (int x = 0; x < buckets.length; x++) {
            if (buckets[x] > firstPeakSize) {
                firstPeakIndex = x;
                firstPeakSize = buckets[x];
            }
            if (buckets[x] > maxBucketCount) {
                maxBucketCount = buckets[x];
            }
        }
        int secondPeakIndex = 0;
        int secondPeakScore = 0;
        for (int x2 = 0; x2 < buckets.length; x2++) {
            int distance = x2 - firstPeakIndex;
            int score = (buckets[x2] * distance) * distance;
            if (score > secondPeakScore) {
                secondPeakIndex = x2;
                secondPeakScore = score;
            }
        }
        int temp;
        if (firstPeakIndex > secondPeakIndex) {
            temp = firstPeakIndex;
            firstPeakIndex = secondPeakIndex;
            secondPeakIndex = temp;
        }
        // Peaks must be more than 32 / 16 = 2 buckets apart; peaks at 4 and 6 throw, peaks at 4
        // and 20 pass.
        if (secondPeakIndex - firstPeakIndex <= buckets.length / 16) {
            throw PatternNotFoundException.getInstance();
        }
        int bestThreshold = secondPeakIndex - 1;
        int bestScore = -1;
        for (int x3 = secondPeakIndex - 1; x3 > firstPeakIndex; x3--) {
            temp = x3 - firstPeakIndex;
            // Scores each bucket between the peaks by its squared distance from the darker peak,
            // its distance from the lighter peak and how far its count sits below the maximum;
            // because the scan runs downward with a strict compare, ties keep the higher bucket.
            int score = ((temp * temp) * (secondPeakIndex - x3)) * (maxBucketCount - buckets[x3]);
            if (score > bestScore) {
                bestThreshold = x3;
                bestScore = score;
            }
        }
        // Converts the bucket back to a luminance level: bucket 12 gives threshold 96.
        return bestThreshold << 3;
    }
}
