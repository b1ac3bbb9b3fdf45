package app.core;

/**
 * The outcome of decrypting a recovery code: the master password, or an error message.
 */
public interface RecoveryCodeCallback<T> {

    void onResult(T result);

    void onError(String message);
}
