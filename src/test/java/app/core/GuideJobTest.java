/*
 * Robolectric tests of GuideActivity's last page. lastPage() sets up Prefs, optionally adopts a
 * backend token, builds the guide and moves the pager to its last item. The logged-in case expects
 * a visible continue button that stores "seen", opens HomeActivity and finishes the guide. The
 * logged-out case expects the button INVISIBLE.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The guide's continue button, on the last page for a logged-in user, stores "seen" and opens home. */
@RunWith(RobolectricTestRunner.class)
public class GuideJobTest {
    private GuideActivity lastPage(boolean loggedIn) {
        Prefs.init(RuntimeEnvironment.getApplication());
        if (loggedIn) {
            // Adopting a token is what counts as logged in here. Without it the continue button
            // stays INVISIBLE.
            AccountManager.getInstance().adoptToken("backend-token");
        }
        GuideActivity guide = Robolectric.buildActivity(GuideActivity.class).setup().get();
        ((ViewPager) guide.findViewById(R.id.view_pager_guide)).setCurrentItem(GuidePages.count() - 1);
        return guide;
    }

    @Test
    public void continueStoresSeenAndOpensHome() {
        GuideActivity guide = lastPage(true);
        View next = guide.findViewById(R.id.btn_guide_continue);
        assertEquals(View.VISIBLE, next.getVisibility());
        next.performClick();
        // The click stores "seen" under "user_guide", then starts HomeActivity and finishes the
        // guide.
        assertEquals("seen", Prefs.getString("user_guide"));
        assertEquals(HomeActivity.class.getName(), shadowOf(guide).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void noContinueWithoutLogin() {
        assertEquals(View.INVISIBLE, lastPage(false).findViewById(R.id.btn_guide_continue).getVisibility());
    }
}
