package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.squareup.otto.Subscribe;
import com.telteno.key.internal.BusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * With LOCK the login screen unlocks the open vault: CorrectPasswordEvent, state saved, screen
 * closed; an autofill save waiting for the unlock goes on to EntryDetailActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class UnlockJobTest {
    String unlocked;

    @Subscribe
    public void on(BusEvents.CorrectPasswordEvent e) {
        unlocked = e.password;
    }

    @Test
    public void lockUnlockPostsCorrectPasswordAndCloses() throws Exception {
        Bundle autofill = new Bundle();
        autofill.putString("username", "ann");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("LOCK", true)
                .putExtra("autofillsave", true).putExtra("package", "com.example.mail").putExtra("autofilldata", autofill);
        LoginActivity login = LoginJobTest.open(intent);
        assertEquals("1", Prefs.getString("locked"));
        BusProvider.getInstance().register(this);
        PromotionHelper.markPromotionShown(); // no promotion due: HomeActivity would show it

        ((EditText) login.findViewById(R.id.login_password)).setText("master-1");
        login.findViewById(R.id.login_button).performClick();
        LoginJobTest.await(login::isFinishing);

        assertEquals("master-1", unlocked);
        assertEquals("", Prefs.getString("locked"));
        // the autofill save that asked for the unlock goes on to a new entry
        Intent entry = shadowOf(login).getNextStartedActivity();
        assertEquals(EntryDetailActivity.class.getName(), entry.getComponent().getClassName());
        assertTrue(entry.getBooleanExtra("autofill", false));
        assertEquals("com.example.mail", entry.getStringExtra("package"));
        assertEquals("ann", entry.getBundleExtra("autofilldata").getString("username"));
    }
}
