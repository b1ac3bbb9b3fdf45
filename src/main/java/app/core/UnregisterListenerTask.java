/*
 * Pending call that unregisters the listener stored under a key on a connection and completes its
 * Boolean result. execute removes the registration from the connection's listener map before
 * unregistering, so a second run finds nothing and sets false.
 */
package app.core;

import android.os.RemoteException;

public final class UnregisterListenerTask extends PendingCall<Boolean> {
	private final ListenerRegistry.Key<?> key;

	public UnregisterListenerTask(ListenerRegistry.Key<?> key, TaskResult<Boolean> source) {
		super(4, source);
		this.key = key;
	}

	@Override
	public final void execute(ApiManager.Connection<?> connection) throws RemoteException {
		ListenerRegistration registration = (ListenerRegistration) connection.getListeners().remove(this.key);
		if (registration != null) {
			registration.unregister.unregisterListener(connection.getClient(), this.result);
			registration.register.clearListener();
			return;
		}
		// With no registration under this key the result is false and no unregister call is made.
		this.result.setResult(Boolean.valueOf(false));
	}

	@Override
	public final void onFinished(CallTracker tracker, boolean flag) {
	}

	@Override
	public final ApiFeature[] getFeatures(ApiManager.Connection<?> connection) {
		ListenerRegistration registration = (ListenerRegistration) connection.getListeners().get(this.key);
		if (registration == null) {
			return null;
		}
		return registration.register.getRequiredFeatures();
	}

	@Override
	public final boolean hasFeatures(ApiManager.Connection<?> connection) {
		ListenerRegistration registration = (ListenerRegistration) connection.getListeners().get(this.key);
		// True only when a registration exists and its register side allows auto-resolve; a
		// missing key gives false here, as it gives null in getFeatures.
		if (registration == null || !registration.register.shouldAutoResolve()) {
			return false;
		}
		return true;
	}
}
