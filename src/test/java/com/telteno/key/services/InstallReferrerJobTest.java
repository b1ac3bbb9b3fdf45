/*
 * Sends the Play Store install-referrer broadcast to the app's own package and checks what is left
 * in Prefs and in the recorded analytics events. A known partner code replaces the source and
 * stores the activation id. An unknown one keeps utm_source and stores no activation. A referrer
 * that cannot be URL-decoded stores nothing but is still reported.
 */
package com.telteno.key.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URLEncoder;

import app.core.Analytics;
import app.core.Prefs;

/** The Play Store's install-referrer broadcast reaches the manifest's receiver. */
@RunWith(RobolectricTestRunner.class)
public class InstallReferrerJobTest {

    @Test
    public void referrerBroadcastStoresPartnerReferralAndActivation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String referrer = URLEncoder.encode("utm_source=retail&utm_content=pid-1003 aid-77", "UTF-8");
        // setPackage limits delivery to receivers in this app's package.
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        intent.putExtra("referrer", referrer);
        Prefs.putBoolean("sendStats", true); // as App's InitTask reads it
        // Analytics records only while enabled, so it is switched on before the broadcast for the
        // events assertion to see anything.
        Analytics.setEnabled(true);

        app.sendBroadcast(intent);
        // Idling the main looper delivers the broadcast; until then onReceive has not run.
        shadowOf(Looper.getMainLooper()).idle();

        // tenant 1003 is security_z, which replaces the utm_source value
        assertEquals("security_z", Prefs.getString("referral_stored"));
        assertEquals("77", Prefs.getString("referral_activate"));
        assertTrue(Analytics.events.contains("referrer install " + referrer));
    }

    @Test
    public void unknownPartnerCodeKeepsTheSourceAndNoActivation() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName());
        intent.putExtra("referrer", URLEncoder.encode("utm_source=retail&utm_content=pid-999 aid-5", "UTF-8"));

        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("retail", Prefs.getString("referral_stored"));
        // Prefs.contains is used because an unknown partner must leave no activation key at all,
        // not an empty one.
        assertFalse(Prefs.contains("referral_activate"));

        // A stray percent sign cannot be decoded: nothing is stored, the referrer is still reported.
        Analytics.setEnabled(true);
        // Here the % is not followed by two hex digits, so URL decoding fails.
        intent.putExtra("referrer", "utm_source=50%off");
        app.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
        // referral_stored still holds retail from the first broadcast, which shows the failed
        // decode wrote nothing.
        assertEquals("retail", Prefs.getString("referral_stored"));
        assertTrue(Analytics.events.contains("referrer install utm_source=50%off"));
    }
}
