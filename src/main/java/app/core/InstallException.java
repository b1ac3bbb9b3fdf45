package app.core;

/** The security provider could not be installed. */
public class InstallException extends Exception {
    public InstallException(String message) {
        super(message);
    }
}
