/*
 * Decodes a Data Matrix symbol from a binary image in one of two ways. When the PURE_BARCODE hint
 * is present, the image is assumed to hold only an upright symbol: the module size is measured
 * from the top-left black run, and one pixel per module is sampled into a new BitMatrix. Otherwise
 * a rectangle detector finds four corners, the two L-shaped finder edges are picked by their
 * transition counts, and the symbol dimensions are estimated. The top-right corner is then refined
 * and a corrected grid is sampled. Both paths pass the module matrix to the shared Decoder and
 * wrap the result, corner points and optional metadata in a BarcodeResult.
 */
package app.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * This implementation can detect and decode Data Matrix codes in an image.
 *
 */
public final class DataMatrixReader implements Reader {
    /**
     * Empty point array returned by the pure-barcode path, which locates no corners; being empty,
     * it can be shared between results.
     */
    private static final ResultPoint[] NO_POINTS = new ResultPoint[0];
    /**
     * One Decoder serves every call; decode keeps no other per-call state in this reader.
     */
    private final Decoder decoder = new Decoder();

    /**
     * Locates and decodes a Data Matrix code in an image.
     *
     * @return the decoded content of the Data Matrix code with its corner points and metadata
     * @throws NotFoundException if a Data Matrix code cannot be found
     * @throws FormatException   if a Data Matrix code cannot be decoded
     */
    @Override
    public final BarcodeResult decode(BinaryBitmap image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, PreallocatedException, FormatException {
        // Filled by whichever branch runs and read together when building the result at the end.
        DecodeOutput.Decoded decoded;
        ResultPoint[] points;

        // A null hint map, or one without PURE_BARCODE, selects the detector path below.
        if (hints != null && hints.containsKey(DecodeHintType.PURE_BARCODE)) {
            // The black matrix is computed lazily and stored on the image, so both branches and
            // any later use share one binarization.
            if (image.matrix == null) {
                image.matrix = image.binarizer.getBlackMatrix();
            }
            BitMatrix bits = image.matrix;

            // The extreme set bits bound the symbol; either is null when the image has no black
            // pixel, which ends in NotFoundException.
            int[] topLeft = bits.getTopLeftOnBit();
            int[] bottomRight = bits.getBottomRightOnBit();
            if (topLeft == null || bottomRight == null) {
                throw NotFoundException.getNotFoundInstance();
            }

            int width = bits.width;

            // The black run starting at the top-left corner pixel is taken as one module's width;
            // the bit test reads word rowSize*y + x/32 at bit x mod 32.
            int x = topLeft[0];
            int y = topLeft[1];
            // walk right along the top row while the bit at (x, y) is set
            while (x < width && ((bits.bits[bits.rowSize * y + x / 32] >>> (x & 0x1f)) & 1) != 0) {
                x++;
            }
            // Reaching the image width means the run never ended, so no module boundary was seen.
            if (x == width) {
                throw NotFoundException.getNotFoundInstance();
            }

            // Example: the top-left pixel at x 10 and the run ending at x 18 give a module size of
            // 8.
            int moduleSize = x - topLeft[0];
            if (moduleSize == 0) {
                throw NotFoundException.getNotFoundInstance();
            }

            int bottom = bottomRight[1];
            int right = bottomRight[0];
            // Example: left 10, right 169 and module size 8 give (169 - 10 + 1) / 8 = 20 modules;
            // integer division drops any partial module.
            int matrixWidth = (right - topLeft[0] + 1) / moduleSize;
            int matrixHeight = (bottom - topLeft[1] + 1) / moduleSize;
            if (matrixWidth <= 0 || matrixHeight <= 0) {
                throw NotFoundException.getNotFoundInstance();
            }

            // Samples are taken half a module in, at each module's centre; with module size 8 the
            // first sample is at left + 4.
            int nudge = moduleSize / 2;
            y = topLeft[1] + nudge;
            x = topLeft[0] + nudge;
            // Bits are set with the same word and bit layout used for reading: word rowSize*i +
            // j/32, bit j mod 32.
            BitMatrix newBits = new BitMatrix(matrixWidth, matrixHeight);
            for (int i = 0; i < matrixHeight; i++) {
                int iOffset = y + (i * moduleSize);
                for (int j = 0; j < matrixWidth; j++) {
                    int jOffset = x + (j * moduleSize);
                    // copy the sampled module into bit (j, i) of the new matrix
                    if (((bits.bits[bits.rowSize * iOffset + jOffset / 32] >>> (jOffset & 0x1f)) & 1) != 0) {
                        newBits.bits[newBits.rowSize * i + j / 32] |= 1 << (j & 0x1f);
                    }
                }
            }
            // The decoder throws FormatException when the sampled modules cannot be decoded.
            decoded = decoder.decode(newBits);
            points = NO_POINTS;
        } else {
            if (image.matrix == null) {
                image.matrix = image.binarizer.getBlackMatrix();
            }
            BitMatrix matrix = image.matrix;
            Detector detector = new Detector(matrix);
            DetectorResult result;
            {
                // The four corners are labelled A to D, and the pairs A-B, A-C, B-D and C-D are
                // measured as the rectangle's sides, which treats A and D as opposite corners.
                ResultPoint[] realPoints = detector.rectangleDetector.detect();
                ResultPoint A = realPoints[0];
                ResultPoint B = realPoints[1];
                ResultPoint C = realPoints[2];
                ResultPoint D = realPoints[3];
                List<Detector.ResultPointsAndTransitions> transitions = new ArrayList<Detector.ResultPointsAndTransitions>(4);
                transitions.add(detector.transitionsBetween(A, B));
                transitions.add(detector.transitionsBetween(A, C));
                transitions.add(detector.transitionsBetween(B, D));
                transitions.add(detector.transitionsBetween(C, D));
                Collections.sort(transitions, new Detector.TransitionComparator());

                // The two sides that sort first are taken as the solid L edges of the finder
                // pattern.
                Detector.ResultPointsAndTransitions lSideOne = transitions.get(0);
                Detector.ResultPointsAndTransitions lSideTwo = transitions.get(1);

                // Each endpoint of the two L sides is counted: the corner they share reaches 2 and
                // becomes bottom-left, and the other two reach 1. If the sides share no corner,
                // nothing reaches 2 and the check below throws.
                Map<ResultPoint, Integer> pointCount = new HashMap<ResultPoint, Integer>();
                Detector.increment(pointCount, lSideOne.from);
                Detector.increment(pointCount, lSideOne.to);
                Detector.increment(pointCount, lSideTwo.from);
                Detector.increment(pointCount, lSideTwo.to);

                ResultPoint maybeTopLeft = null;
                ResultPoint bottomLeft = null;
                ResultPoint maybeBottomRight = null;
                for (Map.Entry<ResultPoint, Integer> entry : pointCount.entrySet()) {
                    ResultPoint point = entry.getKey();
                    Integer value = entry.getValue();
                    if (value == 2) {
                        bottomLeft = point;
                    } else {
                        if (maybeTopLeft == null) {
                            maybeTopLeft = point;
                        } else {
                            maybeBottomRight = point;
                        }
                    }
                }

                if (maybeTopLeft == null || bottomLeft == null || maybeBottomRight == null) {
                    throw NotFoundException.getNotFoundInstance();
                }

                ResultPoint[] corners = new ResultPoint[]{maybeTopLeft, bottomLeft, maybeBottomRight};

                // The reordered array is read as bottom-right, bottom-left and top-left.
                ResultPoint.orderBestPatterns(corners);

                ResultPoint bottomRight = corners[0];
                bottomLeft = corners[1];
                ResultPoint topLeft = corners[2];

                // The top-right corner is whichever of A to D is not an endpoint of either L side.
                ResultPoint topRight;
                if (!pointCount.containsKey(A)) {
                    topRight = A;
                } else if (!pointCount.containsKey(B)) {
                    topRight = B;
                } else if (!pointCount.containsKey(C)) {
                    topRight = C;
                } else {
                    topRight = D;
                }

                // Transition counts along the two non-solid edges estimate how many modules each
                // side has.
                int dimensionTop = detector.transitionsBetween(topLeft, topRight).transitions;
                int dimensionRight = detector.transitionsBetween(bottomRight, topRight).transitions;

                // An odd count is rounded up to even, then 2 is added; for example, 17 becomes 18
                // and then 20, keeping the dimension even.
                if ((dimensionTop & 0x01) == 1) {
                    dimensionTop += 1;
                }
                dimensionTop += 2;

                if ((dimensionRight & 0x01) == 1) {
                    dimensionRight += 1;
                }
                dimensionRight += 2;

                BitMatrix bits;
                ResultPoint correctedTopRight;

                // The symbol is treated as square when neither side exceeds 7/4 of the other: 20
                // and 22 pass (80 < 154 and 88 < 140), while 12 and 36 fail because 144 is not
                // below 84.
                if (4 * dimensionTop < 7 * dimensionRight && 4 * dimensionRight < 7 * dimensionTop) {
                    int dimension = Math.min(dimensionRight, dimensionTop);

                    // two candidates for the top-right corner, extrapolated along the top and right edges
                    float bottomDistance = ResultPoint.distance(bottomLeft, bottomRight);
                    // corr is the rounded bottom-edge length divided by the module count, one
                    // module in pixels, and cos/sin form the unit direction from top-left to
                    // top-right. Example: a 200-pixel edge over 20 modules moves the first
                    // candidate 10 pixels beyond topRight along the top edge.
                    float corr = (float) (int) (bottomDistance + (bottomDistance < 0.0F ? -0.5F : 0.5F)) / dimension;
                    float topDistance = ResultPoint.distance(topLeft, topRight);
                    int norm = (int) (topDistance + (topDistance < 0.0F ? -0.5F : 0.5F));
                    float cos = (topRight.x - topLeft.x) / norm;
                    float sin = (topRight.y - topLeft.y) / norm;
                    ResultPoint candidate1 = new ResultPoint(topRight.x + corr * cos, topRight.y + corr * sin);

                    // The second candidate moves one module, sized from the left edge, beyond
                    // topRight along the bottom-right-to-top-right direction.
                    float leftDistance = ResultPoint.distance(bottomLeft, topLeft);
                    corr = (float) (int) (leftDistance + (leftDistance < 0.0F ? -0.5F : 0.5F)) / dimension;
                    float rightDistance = ResultPoint.distance(bottomRight, topRight);
                    norm = (int) (rightDistance + (rightDistance < 0.0F ? -0.5F : 0.5F));
                    cos = (topRight.x - bottomRight.x) / norm;
                    sin = (topRight.y - bottomRight.y) / norm;
                    ResultPoint candidate2 = new ResultPoint(topRight.x + corr * cos, topRight.y + corr * sin);

                    // prefer the valid candidate whose top and right edges have the closest transition counts
                    if (!detector.isValid(candidate1)) {
                        correctedTopRight = detector.isValid(candidate2) ? candidate2 : null;
                    } else if (detector.isValid(candidate2)
                            && Math.abs(detector.transitionsBetween(topLeft, candidate1).transitions
                            - detector.transitionsBetween(bottomRight, candidate1).transitions)
                            > Math.abs(detector.transitionsBetween(topLeft, candidate2).transitions
                            - detector.transitionsBetween(bottomRight, candidate2).transitions)) {
                        correctedTopRight = candidate2;
                    } else {
                        correctedTopRight = candidate1;
                    }
                    // When neither candidate lies inside the image, the detected corner is kept.
                    if (correctedTopRight == null) {
                        correctedTopRight = topRight;
                    }

                    // The larger edge count plus one, rounded up to even, becomes the square size;
                    // for example, 19 gives 20 and 20 gives 22.
                    int dimensionCorrected = Math.max(detector.transitionsBetween(topLeft, correctedTopRight).transitions,
                            detector.transitionsBetween(bottomRight, correctedTopRight).transitions);
                    dimensionCorrected++;
                    if ((dimensionCorrected & 0x01) == 1) {
                        dimensionCorrected++;
                    }

                    bits = Detector.sampleGrid(detector.image,
                            topLeft,
                            bottomLeft,
                            bottomRight,
                            correctedTopRight,
                            dimensionCorrected,
                            dimensionCorrected);

                } else {
                    // two candidates for the top-right corner, extrapolated along the top and right edges
                    float bottomDistance = ResultPoint.distance(bottomLeft, bottomRight);
                    // In the rectangular case each edge uses its own count: the bottom edge is
                    // divided by dimensionTop, the left edge by dimensionRight.
                    float corr = (float) (int) (bottomDistance + (bottomDistance < 0.0F ? -0.5F : 0.5F)) / dimensionTop;
                    float topDistance = ResultPoint.distance(topLeft, topRight);
                    int norm = (int) (topDistance + (topDistance < 0.0F ? -0.5F : 0.5F));
                    float cos = (topRight.x - topLeft.x) / norm;
                    float sin = (topRight.y - topLeft.y) / norm;
                    ResultPoint candidate1 = new ResultPoint(topRight.x + corr * cos, topRight.y + corr * sin);

                    float leftDistance = ResultPoint.distance(bottomLeft, topLeft);
                    corr = (float) (int) (leftDistance + (leftDistance < 0.0F ? -0.5F : 0.5F)) / dimensionRight;
                    float rightDistance = ResultPoint.distance(bottomRight, topRight);
                    norm = (int) (rightDistance + (rightDistance < 0.0F ? -0.5F : 0.5F));
                    cos = (topRight.x - bottomRight.x) / norm;
                    sin = (topRight.y - bottomRight.y) / norm;
                    ResultPoint candidate2 = new ResultPoint(topRight.x + corr * cos, topRight.y + corr * sin);

                    // prefer the valid candidate whose transition counts best match the expected dimensions
                    if (!detector.isValid(candidate1)) {
                        correctedTopRight = detector.isValid(candidate2) ? candidate2 : null;
                    } else if (detector.isValid(candidate2)
                            && Math.abs(dimensionTop - detector.transitionsBetween(topLeft, candidate1).transitions)
                            + Math.abs(dimensionRight - detector.transitionsBetween(bottomRight, candidate1).transitions)
                            > Math.abs(dimensionTop - detector.transitionsBetween(topLeft, candidate2).transitions)
                            + Math.abs(dimensionRight - detector.transitionsBetween(bottomRight, candidate2).transitions)) {
                        correctedTopRight = candidate2;
                    } else {
                        correctedTopRight = candidate1;
                    }
                    if (correctedTopRight == null) {
                        correctedTopRight = topRight;
                    }

                    // Unlike the square branch, the corrected counts get no extra module; odd
                    // values are only rounded up to even.
                    int dimensionTopCorrected = detector.transitionsBetween(topLeft, correctedTopRight).transitions;

                    int dimensionRightCorrected = detector.transitionsBetween(bottomRight, correctedTopRight).transitions;

                    if ((dimensionTopCorrected & 0x01) == 1) {
                        dimensionTopCorrected++;
                    }
                    if ((dimensionRightCorrected & 0x01) == 1) {
                        dimensionRightCorrected++;
                    }

                    // The top-edge count and right-edge count are passed as the two grid
                    // dimensions, in that order.
                    bits = Detector.sampleGrid(detector.image,
                            topLeft,
                            bottomLeft,
                            bottomRight,
                            correctedTopRight,
                            dimensionTopCorrected,
                            dimensionRightCorrected);
                }
                // Corner order in the result is top-left, bottom-left, bottom-right, then the
                // corrected top-right.
                result = new DetectorResult(bits, new ResultPoint[]{topLeft, bottomLeft, bottomRight, correctedTopRight});
            }
            decoded = decoder.decode(result.bits);
            points = result.points;
        }

        // Byte segments and error-correction level are added only when the decoder supplied them.
        BarcodeResult meta = new BarcodeResult(decoded.text, decoded.rawBytes, points, BarcodeFormat.DATA_MATRIX);
        List<byte[]> byteSegments = decoded.byteSegments;
        if (byteSegments != null) {
            meta.putMetadata(ResultMetadataType.BYTE_SEGMENTS, byteSegments);
        }
        String ecLevel = decoded.ecLevel;
        if (ecLevel != null) {
            meta.putMetadata(ResultMetadataType.ERROR_CORRECTION_LEVEL, ecLevel);
        }
        return meta;
    }

    @Override
    public final void reset() {
        // nothing to reset
    }

}
