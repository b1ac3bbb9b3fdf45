package app.core;

import android.content.Context;
import android.content.pm.ApplicationInfo;

import java.io.File;

/**
 * Secondary dex install. From API 21 the runtime loads every dex of the apk itself, so there is
 * nothing to install: install records that (installed, nativeMultiDex) and returns.
 */
public final class MultiDexInstaller {
    public static boolean installed;
    public static boolean nativeMultiDex;

    public static ApplicationInfo getApplicationInfo(Context context) {
        return context.getApplicationInfo();
    }

    public static synchronized void install(Context context, File sourceApk, File dataDir, String secondaryFolder, String prefix) {
        nativeMultiDex = true;
        installed = true;
    }
}
