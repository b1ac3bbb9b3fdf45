/*
 * Checks that a sender is accepted by the package checker as the Play services package, then loads
 * that package with its signatures (flag 64 is GET_SIGNATURES). The package passes on the first
 * signature check, or on the second only when ApkUtils.honorsDebugCertificates agrees for the
 * verifier's context. A missing package returns false.
 */
package app.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class GmsPackageVerifier {


    public final PackageFactory defaultFactory = PackageFactory.INSTANCE;

    public static boolean isGmsGenuine(Context context, int sender) {
        if (!PackageHelper.INSTANCE.getPackageChecker(context).isGooglePackage(sender, "com.google.android.gms"))
            return false;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo;
        try {
            packageInfo = pm.getPackageInfo("com.google.android.gms", 64);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }

        GoogleSignatureVerifier googleSignatureVerifier = GoogleSignatureVerifier.getInstance(context);
        return packageInfo != null && (GoogleSignatureVerifier.isGoogleSignature(packageInfo, false) ||
                GoogleSignatureVerifier.isGoogleSignature(packageInfo, true) && ApkUtils.honorsDebugCertificates(googleSignatureVerifier.context));
    }
}
