package com.telteno.key.autofill.service.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/** The threads the autofill data work runs on: disk reads off the main thread, answers on it. */
public class AppExecutors {

    private final Executor diskIO = Executors.newSingleThreadExecutor();
    private final Handler mainThread = new Handler(Looper.getMainLooper());

    public Executor diskIO() {
        return diskIO;
    }

    public Executor mainThread() {
        return mainThread::post;
    }
}
