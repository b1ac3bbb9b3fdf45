package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** J1: the App that Robolectric creates from the manifest, and its InitTask. */
@RunWith(RobolectricTestRunner.class)
public class AppStartJobTest {

    public static void await(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    @Test
    public void appStartPreparesPrefsFavoritesStoresAndAnalytics() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        assertSame(app, App.getAppContext());
        assertTrue(MultiDexInstaller.installed && MultiDexInstaller.nativeMultiDex);
        // the start from the manifest: no referral yet -> telteno
        await(() -> "telteno".equals(Prefs.getString("referral_stored")) && EntryStore.zxcvbn != null);
        EntryStore store = EntryStore.instance;

        // a later start over stored data
        Prefs.putString("favorites", "{\"0\":\"a\",\"1\":\"b\",\"9\":\"c\"}");
        Prefs.putBoolean("sendStats", true);
        Prefs.putString("referral_stored", "nobody");
        Analytics.events.clear();
        app.onCreate();
        String startEvent = "event key " + DeviceCheck.getDeviceKey() + " en";
        await(() -> Analytics.events.contains(startEvent));

        assertEquals(Arrays.asList("a", "b"), ResultReceiver.favorites);
        assertSame(store, EntryStore.instance);
        assertEquals("a,b", Prefs.getString("favorites"));
        assertEquals("telteno", Prefs.getString("referral_stored"));
        assertTrue(Analytics.isEnabled());
    }

    @Test
    public void favoritesStoredAsListStayAList() throws Exception {
        App app = (App) RuntimeEnvironment.getApplication();
        await(() -> "telteno".equals(Prefs.getString("referral_stored"))); // the start's InitTask is done
        Prefs.putString("favorites", "x,y");
        app.onCreate();
        await(() -> ResultReceiver.favorites != null && ResultReceiver.favorites.equals(Arrays.asList("x", "y")));
        assertEquals("x,y", Prefs.getString("favorites"));
    }
}
