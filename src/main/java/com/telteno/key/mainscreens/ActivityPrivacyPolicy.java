package com.telteno.key.mainscreens;

import android.view.View;
import android.widget.CheckedTextView;
import android.widget.TextView;

import app.core.Analytics;
import app.core.Prefs;
import common.BaseActivity;

public class ActivityPrivacyPolicy extends BaseActivity {
	@Override
	protected final int getLayoutId() {
		return 2130903088;
	}

	@Override
	protected final void setupViews() {
		final CheckedTextView statsToggle;

		getTitleBar().setTitle(2131296469);
		findViewById(2131689748).setVisibility(0);

		statsToggle = (CheckedTextView) findViewById(2131689826);
		// Stats sending defaults to on when the preference has never been stored.
		statsToggle.setChecked(Prefs.getBoolean("sendStats", true));

		final ActivityPrivacyPolicy activity = this;
		statsToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				// The new state is saved and applied to analytics in the same click, so the stored
				// preference and tracking always match the checkbox.
				statsToggle.setChecked(!statsToggle.isChecked());
				Prefs.putBoolean("sendStats", statsToggle.isChecked());
				Analytics.setEnabled(statsToggle.isChecked());
			}
		});

		((TextView) findViewById(2131689749)).setText(2131296278);
	}

	@Override
	protected final String getScreenName() {
		return "Privacy Policy View";
	}
}
