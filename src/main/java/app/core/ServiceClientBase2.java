/*
 * A ServiceClientBase that gets its descriptor, start action and interface from the public helper
 * field, which must be set before any of them runs, or they throw a NullPointerException.
 * Connection-state changes are ignored.
 */
package app.core;

import android.os.IBinder;
import android.os.IInterface;

public final class ServiceClientBase2<T extends IInterface> extends ServiceClientBase<T> {

    public ServiceHelper.ServiceHelperCallbacks<T> helper;

    protected ServiceClientBase2() {
        super(null, null, 0, null, null, null);
    }

    @Override
    protected final String getServiceDescriptor() {
        return helper.getServiceDescriptor();
    }

    @Override
    protected final String getStartServiceAction() {
        return helper.getStartServiceAction();
    }

    @Override
    protected final T createServiceInterface(IBinder binder) {
        // The binder argument is not used; the helper builds the interface itself.
        return helper.createInterface();
    }

    @Override
    protected final void onConnectionState(int state, T service) {

    }

    @Override
    public final int getConnectionFlags() {
        return super.getConnectionFlags();
    }
}
