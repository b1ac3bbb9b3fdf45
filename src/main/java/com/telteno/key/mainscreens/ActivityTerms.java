package com.telteno.key.mainscreens;

import com.telteno.key.R;

import common.RemoteTextActivity;

public class ActivityTerms extends RemoteTextActivity {

	/*
	 * Loads the end user licence from the server in the user's language.
	 */
	@Override
	protected final void loadContentViews() {
		// Three-letter code, e.g. "eng" for English, gives eula_eng.txt.
		final String language = getResources().getConfiguration().locale.getISO3Language();
		// getISO3Language() returns zho for Chinese; the URL uses zhh
		final String url = "https://download.vendor.example/eula/13a/eula_" + ((language.equalsIgnoreCase("zho")) ? "zhh" : language) + ".txt";

		getSupportActionBar().setTitle(R.string.terms_title);
		new RemoteTextActivity.LoadTextTask(this, url).execute(new Void[0]);
	}

	@Override
	protected final String getUpstreamViewName() {
		return "Terms View";
	}
}
