package app.core;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;

/** Service side of a binder interface: registers itself under its descriptor for local callers. */
public abstract class StubBase extends Binder implements IInterface {

    protected StubBase(String descriptor) {
        attachInterface(this, descriptor);
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
