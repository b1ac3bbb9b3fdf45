/*
 * Declares the install-referrer client contract: a caller starts a connection with a listener,
 * asks for the referrer once connected, then ends the connection; Details wraps the bundle the
 * service returns.
 */
package app.core;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

/** Client of the Play Store's install-referrer service (see ReferrerClientImpl). */
public abstract class ReferrerClient {

    public abstract void startConnection(ReferrerListener listener);

    public abstract void endConnection();

    /**
     * The implementation throws IllegalStateException while no service is connected.
     */
    public abstract Details getInstallReferrer() throws RemoteException;

    /** The service's answer; bundle holds "install_referrer". */
    public static final class Details {
        public final Bundle bundle;

        public Details(Bundle bundle) {
            this.bundle = bundle;
        }
    }

    public static final class Builder {
        public final Context context;

        public Builder(Context context, byte unused) {
            this.context = context;
        }
    }
}
