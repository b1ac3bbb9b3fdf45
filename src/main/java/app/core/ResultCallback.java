package app.core;

/**
 * Outcome of a server request: the result object on success, an error code otherwise.
 */
interface ResultCallback {
    void onSuccess(Object object);

    void onError(String code);
}
