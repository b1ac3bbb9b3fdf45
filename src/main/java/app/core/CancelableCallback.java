/*
 * Base for lifecycle callbacks that also listen for dialog cancellation, keeping any pending
 * failure in an atomic reference. Cancelling reports the failure, then clears it and calls
 * onReset, in that order.
 */
package app.core;

import android.content.DialogInterface;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import java.util.concurrent.atomic.AtomicReference;

public abstract class CancelableCallback extends LifecycleCallback
		implements DialogInterface.OnCancelListener {
	protected AtomicReference<PendingFailure> pending;

	@Override
	public void onCancel(DialogInterface dialog) {
		reportError(new ResolutionResult(13, null), getErrorCode(pending.get()));
		clearPending();
	}
	
	protected final void clearPending() {
		pending.set(null);
		onReset();
	}

	protected abstract void onReset();
	
	protected abstract void reportError(ResolutionResult result, int errorCode);
	
	/**
	 * A missing failure maps to -1, so a cancel with nothing pending still reports a code.
	 */
	private static int getErrorCode(PendingFailure failure) {
		if (failure == null) {
			return -1;
		}
		return failure.getCode();
	}
}
