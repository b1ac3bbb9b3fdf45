/*
 * Runs after each encryptBatch pass. If more than 200 entries are still queued, it starts another
 * background pass on a new thread. Otherwise it posts uploadPending to the main thread, which
 * handles the rest and publishes the blob.
 */
package app.core;

import android.os.Handler;
import android.os.Looper;

final class SyncCallback
        extends Completion {
    private VaultSync vault;

    SyncCallback(VaultSync vault) {
        super();
        this.vault = vault;
    }

    public final void onComplete() {
        if (this.vault.pendingEntries.size() > 200) {
            new Thread(this.vault).start();
        } else {
            final VaultSync sync = this.vault;
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                public final void run() {
                    sync.uploadPending();
                }
            });
        }

    }
}
