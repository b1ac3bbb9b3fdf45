/*
 * Shows the privacy policy text with a row for the statistics toggle. The toggle starts from the
 * stored "sendStats" preference. Each click flips it, saves the new value and turns analytics on
 * or off to match.
 */
package com.telteno.key.mainscreens;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import app.core.Analytics;
import app.core.BaseActivity;
import app.core.Prefs;
import com.telteno.key.R;

public class ActivityPrivacyPolicy extends BaseActivity {
	@Override
	protected final int getContentView() {
		return R.layout.activity_privacy_policy;
	}

	@Override
	protected final void loadContentViews() {
		getSupportActionBar().setTitle(R.string.privacy_policy_title);
		findViewById(R.id.privacy_stats_row).setVisibility(View.VISIBLE);

		final CheckedTextView statsToggle = findViewById(R.id.privacy_stats_toggle);
		// When "sendStats" has never been stored, the toggle starts checked.
		statsToggle.setChecked(Prefs.getBoolean("sendStats", true));

		statsToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// A CheckedTextView does not flip itself on click, so this line flips it first;
				// the next two lines then read the new state.
				statsToggle.setChecked(!statsToggle.isChecked());
				Prefs.putBoolean("sendStats", statsToggle.isChecked());
				Analytics.setEnabled(statsToggle.isChecked());
			}
		});

		((TextView) findViewById(R.id.privacy_text)).setText(R.string.privacy_policy_text);
	}

	@Override
	protected final String getUpstreamViewName() {
		return "Privacy Policy View";
	}
}
