/*
 * Opens the privacy policy screen and clicks its stats row twice, checking after each click that
 * the saved flag and the analytics switch both follow the row. Prefs.init comes first so the store
 * exists before the activity is created.
 */
package com.telteno.key.mainscreens;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckedTextView;

import com.telteno.key.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.core.Analytics;
import app.core.Prefs;

/** The stats row starts on, and each toggle saves "sendStats" and switches analytics with it. */
@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyJobTest {
    @Test
    public void statsRowSavesBothWays() {
        Prefs.init(RuntimeEnvironment.getApplication());
        CheckedTextView row = Robolectric.buildActivity(ActivityPrivacyPolicy.class).setup().get().findViewById(R.id.privacy_stats_toggle);
        assertTrue(row.isChecked());
        row.performClick();
        // Each getBoolean default is the opposite of the expected value, so the assertion fails
        // when the click saved nothing instead of passing on the default.
        assertFalse(Prefs.getBoolean("sendStats", true));
        assertFalse(Analytics.isEnabled());
        row.performClick();
        assertTrue(Prefs.getBoolean("sendStats", false));
        assertTrue(Analytics.isEnabled());
    }
}
