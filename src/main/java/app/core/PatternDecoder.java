/*
 * Builds, at class load, a table holding the eight normalized run widths of each of the 2787 codes
 * in PatternData. decode turns eight measured widths into a code in two steps: it resamples them
 * into 17 modules and accepts the resulting bit pattern if PatternData knows it. Otherwise it
 * returns the known code whose width profile lies nearest by summed squared difference.
 */
package app.core;

/**
 * Matches measured bar and space widths against the codes of {@link PatternData}.
 */
final class PatternDecoder {
    // Normalized widths of the 8 runs of each known code
    private static final float[][] patternTable;

    static {
        patternTable = new float[2787][8];

        for (int i = 0; i < 2787; ++i) {
            int code = PatternData.codes[i];
            int color = code & 1;
            for (int j = 0; j < 8; ++j) {
                float total = 0.0f;
                // Length of the run of equal bits, starting at the lowest bit
                for (; (code & 1) == color; code >>= 1) {
                    ++total;
                }
                color = code & 1;
                // Runs are read from the lowest bit but stored from the last slot back, so slot 0
                // holds the run at the high end of the code; dividing by 17 turns module counts
                // into fractions.
                patternTable[i][8 - j - 1] = total / 17.0f;
            }
        }
    }

    /**
     * Expects eight bar and space widths, starting with a bar.
     */
    static int decode(int[] counters) {

        int total = 0;

        for (int counter : counters) {
            total += counter;
        }

        float totalWidth = total;

        int read = 0;
        int[] modules = new int[8];
        int currentTotal = 0;

        // Each of the 17 modules is sampled at its centre, total/34 + ix*total/17, and a counter
        // is consumed once its end falls at or before that centre. Example: with a total of 34 the
        // centres are 1, 3, 5 and so on, so a first counter of 4 ends at 4 and covers two modules.
        for (int ix = 0; ix < 17; ++ix) {

            if ((currentTotal + counters[read]) <= (totalWidth / 34.0f + ix * totalWidth / 17.0f)) {
                currentTotal += counters[read++];
            }

            ++modules[read];
        }

        long pattern = 0;

        for (int ix = 0; ix < 8; ++ix) {

            for (int dx = 0; dx < modules[ix]; ++dx) {

                // Bars, at even indexes, become 1 bits and spaces become 0 bits, so modules of 2
                // and then 1 start the pattern as 110.
                pattern = (pattern << 1) | ((ix % 2 == 0) ? 1 : 0);
            }
        }

        int checkID = (int) pattern;

        if (PatternData.indexOf(checkID) == -1) {

            checkID = -1;
        }

        if (checkID != -1) {

            return checkID;
        }

        // No exact match: pick the known code with the closest width profile
        int tSolidWidth = 0;
        float[] ratios = new float[8];

        for (int ix = 0; ix < counters.length; ++ix) {
            tSolidWidth += counters[ix];
        }

        // For a total of 0 or 1 the ratios stay 0.
        if (tSolidWidth > 1) {
            for (int ix = 0; ix < 8; ++ix) {
                ratios[ix] = (float) counters[ix] / tSolidWidth;
            }
        }

        float minDist = Float.MAX_VALUE;
        int guessID = -1;

        for (int ix = 0; ix < patternTable.length; ++ix) {

            float distance = 0;

            for (int ij = 0; ij < patternTable[ix].length; ++ij) {

                float diff = (patternTable[ix][ij] - ratios[ij]);

                distance += diff * diff;

                // Stops summing once this entry can no longer beat the best distance so far.
                if (distance >= minDist)
                    break;
            }

            if (distance < minDist) {

                minDist = distance;
                // Keeps the code itself, not its table index; on a tie the earlier entry wins
                // because the test is strict.
                guessID = PatternData.codes[ix];
            }
        }

        return guessID;
    }
}
