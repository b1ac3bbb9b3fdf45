package app.core;

import com.telteno.key.internal.http.TwitterTweet;
import com.telteno.key.internal.pojo.Blob;
import com.telteno.key.internal.pojo.Info;

import java.util.ArrayList;

/**
 * The vault blob is ready to upload: posted by VaultSync with the Blob JSON. The nested classes are
 * the other bus events (one class each).
 */
public final class BusEvents {
    public final String json;
    public final boolean forceUpload;
    public final boolean notifyOnDone;

    public BusEvents(String json, boolean forceUpload, boolean notifyOnDone) {
        this.json = json;
        this.forceUpload = forceUpload;
        this.notifyOnDone = notifyOnDone;
    }

    /** Imported entries were merged into the vault. */
    public static final class Done {
        public final boolean merged;

        public Done(boolean merged) {
            this.merged = merged;
        }
    }

    /** The master password decrypted the local vault (unlock). */
    public static final class CorrectPasswordEvent {
        public final String password;

        public CorrectPasswordEvent(String password) {
            this.password = password;
        }
    }

    /** The local vault could not be read; reason "FAIL_DECRIPT". */
    public static final class DecryptFailureEvent {
        public final String reason;

        public DecryptFailureEvent(String reason) {
            this.reason = reason;
        }
    }

    /** A blob came in that the current password cannot decrypt; the user is asked again. */
    public static final class NetworkEvent {
        public final Blob blob;
        public final Info blobInfo;

        public NetworkEvent(Blob blob, Info blobInfo) {
            this.blob = blob;
            this.blobInfo = blobInfo;
        }
    }

    /** A tweet fetch ended; result is the error text, null on success, with the tweets found. */
    public static final class ResultEvent {
        public final String result;
        public ArrayList<TwitterTweet> tweets;

        public ResultEvent(String result) {
            this.result = result;
        }
    }

    /** Sync outcome: action "syncnoerror" or "syncupdateerror". */
    public static final class SyncEvent {
        public final String action;

        public SyncEvent(String action) {
            this.action = action;
        }
    }
}
