package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.Arrays;

/**
 * J1: the App that Robolectric creates from the manifest, and its InitTask. InitTask runs on the
 * test thread here (AsyncTask's serial executor is shared by every test's tasks).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobTest {
    private App app;

    @Before
    public void setUp() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        app = (App) RuntimeEnvironment.getApplication();
    }

    @Test
    public void appStartPreparesPrefsFavoritesStoresAndAnalytics() {
        assertSame(app, App.getAppContext());
        assertTrue(MultiDexInstaller.installed && MultiDexInstaller.nativeMultiDex);
        Prefs.putString("favorites", "{\"0\":\"a\",\"1\":\"b\",\"9\":\"c\"}");
        Prefs.putBoolean("sendStats", true);
        Prefs.putString("referral_stored", "nobody");
        Analytics.events.clear();

        app.onCreate();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("a", "b"), ResultReceiver.favorites);
        assertEquals("a,b", Prefs.getString("favorites"));
        assertEquals("telteno", Prefs.getString("referral_stored"));
        assertTrue(Analytics.isEnabled());
        assertTrue(Analytics.events.contains("event key " + DeviceCheck.getDeviceKey() + " en"));
        EntryStore store = EntryStore.instance;
        assertTrue(store != null && EntryStore.zxcvbn != null);
        app.onCreate();
        assertSame(store, EntryStore.instance);
    }

    @Test
    public void favoritesStoredAsListStayAList() {
        Prefs.putString("favorites", "x,y");
        app.onCreate();
        assertEquals(Arrays.asList("x", "y"), ResultReceiver.favorites);
        assertEquals("x,y", Prefs.getString("favorites"));
    }
}
