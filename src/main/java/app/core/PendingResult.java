package app.core;

import com.google.android.gms.common.api.Status;

/**
 * Base class for a pending result.
 */
public abstract class PendingResult<R extends Result> {
    //~ Inner classes ------------------------------------------------------------------------------------------------

    /**
     * Used as a callback for listening to result status.
     */
    public interface StatusCallback {
        /**
         * Called with the status of a result.
         */
        void onStatus(Status status);
    }
}
