/*
 * Binds the Play Store's referrer service with an explicit component intent and asks it for this
 * package's referrer. startConnection binds, and its ServiceConnection stores the service
 * interface and reports 0 to the listener, or 1 when the binder is null or binding fails.
 * getInstallReferrer then sends a bundle holding the package name through that interface. The
 * service and connection fields are shared state: endConnection unbinds and clears both, and a
 * disconnect clears the service, so getInstallReferrer throws until a new connection succeeds.
 */
package app.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Binds the Play Store's install-referrer service and asks it for this package's referrer. */
public class ReferrerClientImpl extends ReferrerClient {

    static final String DESCRIPTOR = "com.google.android.finsky.externalreferrer.IGetInstallReferrerService";
    public static final ComponentName SERVICE = new ComponentName("com.android.vending",
            "com.google.android.finsky.externalreferrer.GetInstallReferrerService");

    private final Context context;
    private InstallReferrerService service;
    private ServiceConnection connection;

    public ReferrerClientImpl(Context context) {
        // The application context is kept, so binding and unbinding always use the same context,
        // whatever the caller passed.
        this.context = context.getApplicationContext();
    }

    @Override
    public void startConnection(final ReferrerListener listener) {
        Intent intent = new Intent("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE");
        intent.setComponent(SERVICE);
        connection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                if (binder == null) {
                    listener.onReferrerResult(1);
                    return;
                }
                // A binder living in this process returns its own attached interface; otherwise a
                // Proxy carries the calls across processes.
                IInterface local = binder.queryLocalInterface(DESCRIPTOR);
                service = local instanceof InstallReferrerService
                        ? (InstallReferrerService) local : new InstallReferrerService.Stub.Proxy(binder);
                listener.onReferrerResult(0);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                service = null;
            }
        };
        boolean bound;
        try {
            bound = context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            bound = false;
        }
        // On a failed bind the connection is cleared, so endConnection does not try to unbind it,
        // and the listener hears 1.
        if (!bound) {
            connection = null;
            listener.onReferrerResult(1);
        }
    }

    @Override
    public void endConnection() {
        if (connection != null) {
            context.unbindService(connection);
            connection = null;
        }
        service = null;
    }

    @Override
    public Details getInstallReferrer() throws RemoteException {
        if (service == null) {
            throw new IllegalStateException("Service not connected. Please start a connection before using the service.");
        }
        Bundle request = new Bundle();
        request.putString("package_name", context.getPackageName());
        return new Details(service.getInstallReferrer(request));
    }
}
