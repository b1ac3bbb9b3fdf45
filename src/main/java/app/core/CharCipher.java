package app.core;

/**
 * Hidden-string cipher of MainActivity.decodeText. This body decodes nothing: the algorithm and
 * keys are the code's own hidden strings, so decrypt leaves the pair unchanged.
 */
final class CharCipher {
    private CharCipher() {
    }

    static void decrypt(char[] pair, char keyC, char keyA, char keyB, char keyD) {
    }
}
