package app.core;

/** The security provider could not be initialised. */
public class CryptoInitException extends Exception {
    public CryptoInitException(String message) {
        super(message);
    }
}
