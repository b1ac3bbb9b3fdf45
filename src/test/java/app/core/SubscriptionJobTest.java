package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** J17: the non-premium screen opens import or home and closes when one returns RESULT_OK. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionJobTest {
    @Test
    public void importAndHomeButtons() {
        NonPremiumSubscriptionActivity screen = Robolectric.buildActivity(NonPremiumSubscriptionActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        screen.findViewById(R.id.btn_import).performClick();
        ShadowActivity.IntentForResult importing = shadow.getNextStartedActivityForResult();
        assertEquals(ImportActivity.class.getName(), importing.intent.getComponent().getClassName());
        screen.findViewById(R.id.btn_go_home).performClick();
        ShadowActivity.IntentForResult home = shadow.getNextStartedActivityForResult();
        assertEquals(HomeActivity.class.getName(), home.intent.getComponent().getClassName());
        shadow.receiveResult(home.intent, Activity.RESULT_CANCELED, null);
        assertFalse(screen.isFinishing());
        shadow.receiveResult(importing.intent, Activity.RESULT_OK, null);
        assertTrue(screen.isFinishing());
    }
}
