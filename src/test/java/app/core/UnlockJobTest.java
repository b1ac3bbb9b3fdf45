package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import com.squareup.otto.Subscribe;
import com.telteno.key.internal.BusProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J5: with LOCK the login screen unlocks the open vault: CorrectPasswordEvent, state saved, screen closed. */
@RunWith(RobolectricTestRunner.class)
public class UnlockJobTest {
    String unlocked;

    @Subscribe
    public void on(BusEvents.CorrectPasswordEvent e) {
        unlocked = e.password;
    }

    @Test
    public void lockUnlockPostsCorrectPasswordAndCloses() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("LOCK", true);
        LoginActivity login = LoginJobTest.open(intent);
        assertEquals("1", Prefs.getString("locked"));
        BusProvider.getInstance().register(this);

        ((EditText) login.findViewById(R.id.login_password)).setText("master-1");
        login.findViewById(R.id.login_button).performClick();
        LoginJobTest.await(login::isFinishing);

        assertEquals("master-1", unlocked);
        assertEquals("", Prefs.getString("locked"));
    }
}
