package com.telteno.key.internal;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import app.core.Prefs;

/**
 * The app's one event bus (Otto), one per application. post may be called from any thread:
 * events are delivered on the main looper.
 */
public final class BusProvider extends Bus {
    private static BusProvider instance;
    private final Context context;

    private BusProvider(Context context) {
        super(ThreadEnforcer.ANY);
        this.context = context;
    }

    public static synchronized BusProvider getInstance() {
        Context current = Prefs.appContext();
        if (instance == null || instance.context != current) {
            instance = new BusProvider(current);
        }
        return instance;
    }

    @Override
    public void post(final Object event) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            super.post(event);
        } else {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    BusProvider.super.post(event);
                }
            });
        }
    }
}
