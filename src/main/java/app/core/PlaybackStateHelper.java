/*
 * Casts an untyped object to PlaybackState and returns its extras. Other types throw
 * ClassCastException.
 */
package app.core;

import android.media.session.PlaybackState;
import android.os.Bundle;

public class PlaybackStateHelper {
    public static Bundle getPlaybackExtras(Object playbackState) {
        return ((PlaybackState) playbackState).getExtras();
    }
}
