/*
 * Handles the Play Store install-referrer broadcast. It URL-decodes the "referrer" extra and reads
 * it as a query string. It stores utm_source as the referral code, and a code looked up from
 * utm_content replaces it. Whenever the extra is present, the raw referrer is tracked, even if
 * decoding or parsing failed.
 */
package com.telteno.key.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import app.core.Analytics;
import app.core.AnalyticsEvent;
import app.core.Prefs;
import app.core.ReferralStore;

public class InstallReferrerReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if ((intent == null) || (!intent.getAction().equals("com.android.vending.INSTALL_REFERRER"))) {
			return;
		}

		String referrer = intent.getStringExtra("referrer");

		if (referrer != null) {
			try {
				String decoded = URLDecoder.decode(referrer, "UTF-8");
				String referral_code, partner_id;

				parse:
				if (decoded != null && !decoded.isEmpty()) {
					// The leading "?" makes the decoded text the query of a URI, so each key=value
					// pair can be read with getQueryParameter.
					Uri uri = Uri.parse("?" + decoded);
					
					try {
						referral_code = uri.getQueryParameter("utm_source");
						partner_id = uri.getQueryParameter("utm_content");
					} catch (UnsupportedOperationException e) {
						// Not a hierarchical URI; nothing to store, but the referrer is still reported.
						break parse;
					}

					Prefs.init(context.getApplicationContext());

					if ((referral_code != null) && !referral_code.isEmpty()) {
						Prefs.putString("referral_stored", referral_code);
					}

					if ((partner_id != null) && !partner_id.isEmpty()) {
						// For example, "pid-ab_12 x9" becomes "ab12 x9", then "ab12+x9", then
						// ["ab12", "x9"].
						String[] parts = partner_id.replace("_", "").replace("pid-", "").replace(
								"aid-", "").replace(" ", "+").split("\\+");

						// A code found for the first part overwrites any utm_source value stored
						// above.
						referral_code = (parts.length > 0) ? ReferralStore.getInstance().getReferralCode(parts[0]) : null;
						if ((referral_code != null) && (!referral_code.isEmpty())) {
							Prefs.putString("referral_stored", referral_code);
							// The second part is stored only when the lookup returned a non-empty
							// code.
							if (parts.length > 1) {
								Prefs.putString("referral_activate", parts[1]);
							}
						}
					}	
				}
			} catch (UnsupportedEncodingException | IllegalArgumentException e) {
				// The raw referrer is still reported below.
			}

			Analytics.track(new AnalyticsEvent.ReferrerEvent("install", referrer));
		}
	}
}
