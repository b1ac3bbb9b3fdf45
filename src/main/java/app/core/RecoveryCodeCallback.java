package app.core;

/** The outcome of decrypting a recovery code. */
public interface RecoveryCodeCallback<T> {
    void onResult(T result);

    void onError(String message);
}
