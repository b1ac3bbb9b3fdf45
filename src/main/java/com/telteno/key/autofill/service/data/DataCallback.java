package com.telteno.key.autofill.service.data;

/** Answer of an asynchronous autofill data lookup, delivered on the main thread. */
public interface DataCallback<T> {

    void onLoaded(T data);

    void onDataNotAvailable(String msg, Object... params);
}
