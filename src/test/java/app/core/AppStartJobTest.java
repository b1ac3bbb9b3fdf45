/*
 * Checks App.onCreate against seeded Prefs. setUp first drains the AsyncTasks that the
 * Robolectric-created App has queued, then makes AsyncTask run inline, so each later onCreate has
 * finished by the time its assertions run.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The App that Robolectric creates from the manifest, and its InitTask. Once the start's own
 * InitTask has ended, the App starts again over stored data with InitTask on the test thread.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobTest {
    private App app;

    /** Waits until the AsyncTasks queued so far (the start's own InitTask among them) have ended. */
    static void awaitQueuedTasks() throws InterruptedException {
        // The latch task is queued behind every earlier task on the serial executor, so it only
        // counts down after they have ended.
        CountDownLatch queued = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        long end = System.currentTimeMillis() + 120000;
        // Polls every 5 ms and idles the main looper in between, so posted results of those tasks
        // run; the deadline is 120000 ms, two minutes.
        while (!queued.await(5, TimeUnit.MILLISECONDS)) {
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue("AsyncTask queue stuck", System.currentTimeMillis() < end);
        }
    }

    @Before
    public void setUp() throws InterruptedException {
        awaitQueuedTasks();
        // Runs each later AsyncTask on the calling thread, so its work is done when execute
        // returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void appStartPreparesPrefsFavoritesStoresAndAnalytics() {
        assertSame(app, App.getAppContext());
        assertTrue(MultiDexInstaller.installed && MultiDexInstaller.nativeMultiDex);
        // The test expects "a" and "b" kept and "c" under key "9" dropped, with the pref rewritten
        // as the comma list "a,b".
        Prefs.putString("favorites", "{\"0\":\"a\",\"1\":\"b\",\"9\":\"c\"}");
        Prefs.putBoolean("sendStats", true);
        // Expected to be replaced by "telteno" after the start.
        Prefs.putString("referral_stored", "nobody");
        // Cleared so the contains check below sees only this start's events.
        Analytics.events.clear();

        app.onCreate();
        // Runs what onCreate posted to the main looper before the checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("a", "b"), ResultReceiver.favorites);
        assertEquals("a,b", Prefs.getString("favorites"));
        assertEquals("telteno", Prefs.getString("referral_stored"));
        assertTrue(Analytics.isEnabled());
        assertTrue(Analytics.events.contains("event key " + DeviceCheck.getDeviceKey() + " en"));
        EntryStore store = EntryStore.instance;
        assertTrue(store != null && EntryStore.zxcvbn != null);
        // A second start must keep the EntryStore already built.
        app.onCreate();
        assertSame(store, EntryStore.instance);
    }

    @Test
    public void favoritesStoredAsListStayAList() {
        // A value that is already a comma list must come back unchanged.
        Prefs.putString("favorites", "x,y");
        app.onCreate();
        assertEquals(Arrays.asList("x", "y"), ResultReceiver.favorites);
        assertEquals("x,y", Prefs.getString("favorites"));
    }
}
