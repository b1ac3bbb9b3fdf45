/*
 * Drives the launcher activity under Robolectric and checks where it sends three kinds of user:
 * one holding an account token, a new one, and one with a remembered encrypted master password.
 * startSplash is shared with StartExample. It pumps the main looper until the splash has started
 * another activity, and each test then reads the routed class, the extras and what was saved in
 * Prefs. The referrer test binds a Play Store referrer service and adopts a token before the
 * splash starts, so the lookup has an answer when the splash asks.
 */
package com.telteno.key.mainscreens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

import app.core.AccountManager;
import app.core.FingerprintKeyStore;
import app.core.GuideActivity;
import app.core.LoginActivity;
import app.core.MainActivity;
import app.core.PlayStoreReferrerService;
import app.core.Prefs;
import app.core.ReferrerClientImpl;

/** The splash routes by account state; logged-in users go through the Play Store referrer. */
@RunWith(RobolectricTestRunner.class)
public class SplashJobTest {

    /** Starts the splash as Android does and waits for the screen it opens (keys are made off the main thread). */
    public static Intent startSplash() throws InterruptedException {
        Activity splash = Robolectric.buildActivity(ActivityMain.class).setup().get();
        // Polls for up to 60 seconds. Each round idles the main looper to run posted work, then
        // asks the shadow for a started intent, sleeping 5 ms between rounds because part of the
        // work runs off the looper.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(splash).getNextStartedActivity();
            if (next != null) {
                return next;
            }
            Thread.sleep(5);
        }
        throw new AssertionError("the splash started nothing");
    }

    @Test
    public void loggedInUserGoesThroughReferrerToGuide() throws Exception {
        // The referrer is URL-encoded once; pid-1003 and aid-77 are expected back as the stored
        // referral security_z and the activation 77.
        String referrer = URLEncoder.encode("utm_source=retail&utm_content=pid-1003 aid-77", "UTF-8");
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                ReferrerClientImpl.SERVICE, new PlayStoreReferrerService(referrer));
        AccountManager.getInstance().adoptToken("operator-token");

        Intent next = startSplash();
        // A second idle lets callbacks queued after the start finish before Prefs is read.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(GuideActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("security_z", Prefs.getString("referral_stored"));
        assertEquals("77", Prefs.getString("referral_activate"));
        assertEquals(Process.myPid(), Prefs.getInt("app_process_id"));
    }

    @Test
    public void newUserGoesToLogin() throws Exception {
        Intent next = startSplash();

        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(Process.myPid(), Prefs.getInt("app_process_id"));
    }

    @Test
    public void rememberedPasswordOpensMainUnloadedAndAnUnreadableOneGoesToLogin() throws Exception {
        Prefs.putBoolean("rememberMe", true);
        Prefs.putString("master_password", FingerprintKeyStore.encrypt("master-1"));
        Intent next = startSplash();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("master-1", next.getStringExtra("masterpassword"));
        assertFalse(next.getBooleanExtra("isloaded", true));

        // Keeping the same remembered flag but storing text that is not ciphertext must still
        // start a screen, and that screen must be the login screen.
        Prefs.putString("master_password", "not a ciphertext");
        next = startSplash();
        assertNotNull(next);
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
    }
}
