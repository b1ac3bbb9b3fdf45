package app.core;

import android.os.Bundle;

/**
 * STAND-IN for the Play Store's install-referrer service (com.android.vending
 * GetInstallReferrerService). Tests and the start example register it with Robolectric for
 * ReferrerClientImpl.SERVICE; it answers with the referrer string it was given.
 */
public class PlayStoreReferrerService extends InstallReferrerService.Stub {

    private final String referrer;

    public PlayStoreReferrerService(String referrer) {
        this.referrer = referrer;
    }

    @Override
    public Bundle getInstallReferrer(Bundle request) {
        Bundle answer = new Bundle();
        answer.putString("install_referrer", referrer);
        answer.putLong("referrer_click_timestamp_seconds", 0L);
        answer.putLong("install_begin_timestamp_seconds", 0L);
        return answer;
    }
}
