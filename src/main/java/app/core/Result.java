package app.core;

import com.google.android.gms.common.api.Status;

/**
 * A result that exposes its status.
 */
public interface Result {
    /**
     * Status of the operation that produced this result.
     */
    Status getStatus();
}
