/*
 * Binder contract for fetching install referrer data as a Bundle, with the descriptor string
 * naming the remote interface. Proxy writes the call into a Parcel, sends it through transact and
 * reads the reply.
 */
package app.core;

import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface InstallReferrerService extends IInterface {

    Bundle getInstallReferrer(Bundle persistedData) throws RemoteException;

    public abstract class Stub extends StubBase implements InstallReferrerService {

        public Stub() {

            super("com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
        }

        public static final class Proxy extends ProxyBase implements InstallReferrerService {

            public Proxy(IBinder binder) {

                super(binder, "com.google.android.finsky.externalreferrer.IGetInstallReferrerService");
            }

            @Override
            public final Bundle getInstallReferrer(Bundle bundle) throws RemoteException {

                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(descriptor);
                // A flag of 1 says a non-null Bundle follows; bundle must not be null here, or
                // writeToParcel throws.
                data.writeInt(1);
                bundle.writeToParcel(data, 0);
                Parcel reply = transact(data);
                // The reply's leading int shows whether a Bundle follows; 0 yields null.
                final Bundle response = reply.readInt() != 0 ? Bundle.CREATOR.createFromParcel(reply) : null;
                reply.recycle();

                return response;
            }
        }
    }
}
