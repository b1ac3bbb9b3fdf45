package com.telteno.key.autofill.service.data.source.local;

import android.content.pm.PackageManager;

import com.telteno.key.autofill.service.data.DataCallback;
import com.telteno.key.autofill.service.model.DalCheck;
import com.telteno.key.autofill.service.model.DalInfo;
import com.telteno.key.autofill.service.util.Util;

/**
 * Checks whether a web domain belongs to the app that shows it. The service only asks with
 * {@link Util.DalCheckRequirement#Disabled}, which accepts every pair without a network lookup.
 */
public class DigitalAssetLinksRepository {

    private static DigitalAssetLinksRepository sInstance;

    private DigitalAssetLinksRepository() {
    }

    public static synchronized DigitalAssetLinksRepository getInstance(PackageManager packageManager) {
        if (sInstance == null) {
            sInstance = new DigitalAssetLinksRepository();
        }
        return sInstance;
    }

    public void checkValid(Util.DalCheckRequirement dalCheckRequirement, DalInfo dalInfo,
                           DataCallback<DalCheck> dalCheckCallback) {
        dalCheckCallback.onLoaded(new DalCheck(dalCheckRequirement == Util.DalCheckRequirement.Disabled));
    }
}
