package app.core;

/**
 * Encapsulates a block of data within a QR Code as per QR Code Standard
 */
public final class BlockDeinterleaver {

    public final int dataCount;
    public final byte[] codewords;

    private BlockDeinterleaver(int numDataCodewords, byte[] codewords) {
        this.dataCount = numDataCodewords;
        this.codewords = codewords;
    }

    /**
     * <p>When QR Codes use multiple data blocks, they are actually interleaved.
     * That is, the first byte of data block 1 to n is written, then the second bytes, and so on. This
     * method will separate the data into original blocks.</p>
     *
     * @return the data blocks from the raw bytes
     */
    public static BlockDeinterleaver[] deinterleave(byte[] rawCodewords,
                                                    QrVersion version,
                                                    QrErrorLevel ecLevel) {

        // The raw bytes must number exactly this version's total codewords, otherwise
        // IllegalArgumentException is thrown.
        if (rawCodewords.length != version.totalCodewords) {
            throw new IllegalArgumentException();
        }

        // Figure out the number and size of data blocks used by this version and
        // error correction level
        QrVersion.BlockSet ecBlocks = version.blockSets[ecLevel.ordinal()];

        // First count the total number of data blocks
        int totalBlocks = 0;
        QrVersion.BlockGroup[] ecBlockArray = ecBlocks.groups;
        for (QrVersion.BlockGroup ecBlock : ecBlockArray) {
            totalBlocks += ecBlock.count;
        }

        // Now establish BlockDeinterleavers of the appropriate size and number of data codewords
        BlockDeinterleaver[] result = new BlockDeinterleaver[totalBlocks];
        int numResultBlocks = 0;
        for (QrVersion.BlockGroup ecBlock : ecBlockArray) {
            for (int i = 0; i < ecBlock.count; i++) {
                int numDataCodewords = ecBlock.dataCodewords;
                int numBlockCodewords = ecBlocks.ecCodewordsPerBlock + numDataCodewords;
                result[numResultBlocks++] = new BlockDeinterleaver(numDataCodewords, new byte[numBlockCodewords]);
            }
        }

        // All blocks have the same amount of data, except that the last n
        // (where n may be 0) have 1 more byte. Figure out where these start.
        int shorterBlocksTotalCodewords = result[0].codewords.length;
        int longerBlocksStartAt = result.length - 1;
        while (longerBlocksStartAt >= 0) {
            int numCodewords = result[longerBlocksStartAt].codewords.length;
            if (numCodewords == shorterBlocksTotalCodewords) {
                break;
            }
            longerBlocksStartAt--;
        }
        // Blocks of 33, 33, 34 and 34 codewords give longerBlocksStartAt = 2. With no longer
        // blocks it equals result.length.
        longerBlocksStartAt++;

        int shorterBlocksNumDataCodewords = shorterBlocksTotalCodewords - ecBlocks.ecCodewordsPerBlock;
        // The last elements of result may be 1 element longer;
        // first fill out as many elements as all of them have
        int rawCodewordsOffset = 0;
        // Data bytes are read round-robin across the blocks. With 2 blocks of 15 and 2 of 16 data
        // bytes, plus 18 error correction bytes each, this loop takes 60 bytes.
        for (int i = 0; i < shorterBlocksNumDataCodewords; i++) {
            for (int j = 0; j < numResultBlocks; j++) {
                result[j].codewords[i] = rawCodewords[rawCodewordsOffset++];
            }
        }
        // Fill out the last data block in the longer ones
        for (int j = longerBlocksStartAt; j < numResultBlocks; j++) {
            result[j].codewords[shorterBlocksNumDataCodewords] = rawCodewords[rawCodewordsOffset++];
        }
        // Now add in error correction blocks
        int max = result[0].codewords.length;
        for (int i = shorterBlocksNumDataCodewords; i < max; i++) {
            for (int j = 0; j < numResultBlocks; j++) {
                // A longer block holds one more data byte, so its error correction starts one
                // index later. The 72 error correction bytes bring the total to 134.
                int iOffset = j < longerBlocksStartAt ? i : i + 1;
                result[j].codewords[iOffset] = rawCodewords[rawCodewordsOffset++];
            }
        }
        return result;
    }
}
