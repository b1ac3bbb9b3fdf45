/*
 * Wraps an IBinder so it can act as a hash key: two keys are equal exactly when their binders are
 * equal, and share the binder's hash code.
 */
package app.core;

import android.os.IBinder;

final class BinderKey implements BinderRegistry.BinderListener {

    private final IBinder binder;
    BinderKey(IBinder binder) {
        this.binder = binder;
    }

    @Override
    public final boolean equals(Object other) {
        return (other instanceof BinderKey && ((BinderKey)other).binder.equals(binder));
    }

    @Override
    public final int hashCode() {
        return this.binder.hashCode();
    }
}
