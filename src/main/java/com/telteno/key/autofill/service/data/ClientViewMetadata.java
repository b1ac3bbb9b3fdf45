package com.telteno.key.autofill.service.data;

import android.view.autofill.AutofillId;

import java.util.List;

/** What a request's views hold: the known fields, their save type and web domain. */
public class ClientViewMetadata {

    private final List<String> mAllHints;
    private final AutofillId[] mAutofillIds;
    private final int mSaveType;
    private final String mWebDomain;
    private final String mOtherWebDomain;

    public ClientViewMetadata(List<String> allHints, AutofillId[] autofillIds, int saveType, String webDomain, String otherWebDomain) {
        mAllHints = allHints;
        mAutofillIds = autofillIds;
        mSaveType = saveType;
        mWebDomain = webDomain;
        mOtherWebDomain = otherWebDomain;
    }

    public List<String> getAllHints() {
        return mAllHints;
    }

    public AutofillId[] getAutofillIds() {
        return mAutofillIds;
    }

    public int getSaveType() {
        return mSaveType;
    }

    /**
     * The web domain of the views, "" when none.
     *
     * @throws SecurityException when the views show two different web domains
     */
    public String getWebDomain() {
        if (mOtherWebDomain != null) {
            throw new SecurityException(String.format("Found multiple web domains: %s and %s",
                    mWebDomain, mOtherWebDomain));
        }
        return mWebDomain;
    }
}
