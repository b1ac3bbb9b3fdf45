package app.core;

import android.content.Context;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

/** Makes sure TLS 1.2 is available (App calls it on API 19 and lower only). */
public final class TlsProvider {
    public static void install(Context context) throws CryptoInitException, InstallException {
        try {
            SSLContext.getInstance("TLSv1.2").init(null, null, null);
        } catch (NoSuchAlgorithmException e) {
            throw new InstallException(e.getMessage());
        } catch (Exception e) {
            throw new CryptoInitException(e.getMessage());
        }
    }
}
