package com.telteno.key.autofill.service.util;

import android.app.assist.AssistStructure;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;

/** Logging, dump and browser-check helpers of the autofill service. */
public final class Util {

    public static final String TAG = "KeyAutofill";

    /** How far a web domain must be proven to belong to the app that shows it. */
    public enum DalCheckRequirement { Disabled }

    /**
     * A browser (it opens any http page) shows other sites, so the web domain it reports is taken
     * as the page's own; any other app is matched by its package name.
     */
    public static boolean isBrowser(Context context, String packageName) {
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse("http://"))
                .addCategory(Intent.CATEGORY_BROWSABLE).setPackage(packageName);
        return !packageName.isEmpty() && !context.getPackageManager().queryIntentActivities(view, 0).isEmpty();
    }

    private Util() {
    }

    public static boolean logVerboseEnabled() {
        return Log.isLoggable(TAG, Log.VERBOSE);
    }

    public static void logv(String message, Object... params) {
        if (logVerboseEnabled()) Log.v(TAG, String.format(message, params));
    }

    public static void logd(String message, Object... params) {
        Log.d(TAG, String.format(message, params));
    }

    public static void logw(String message, Object... params) {
        Log.w(TAG, String.format(message, params));
    }

    public static void loge(String message, Object... params) {
        Log.e(TAG, String.format(message, params));
    }

    public static String bundleToString(Bundle bundle) {
        if (bundle == null) return "null";
        StringBuilder result = new StringBuilder("Bundle[");
        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);
            result.append(' ').append(key).append('=')
                    .append(value instanceof Object[] ? Arrays.toString((Object[]) value) : value);
        }
        return result.append(" ]").toString();
    }

    /** Logs every view node of the structure at verbose level. */
    public static void dumpStructure(AssistStructure structure) {
        if (structure == null || !logVerboseEnabled()) return;
        logv("dumpStructure(): component=%s", structure.getActivityComponent());
        for (int i = 0; i < structure.getWindowNodeCount(); i++) {
            dumpNode("  ", structure.getWindowNodeAt(i).getRootViewNode());
        }
    }

    private static void dumpNode(String prefix, AssistStructure.ViewNode node) {
        logv("%sid=%s class=%s hints=%s domain=%s inputType=%d focused=%b", prefix,
                node.getIdEntry(), node.getClassName(), Arrays.toString(node.getAutofillHints()),
                node.getWebDomain(), node.getInputType(), node.isFocused());
        for (int i = 0; i < node.getChildCount(); i++) {
            dumpNode(prefix + "  ", node.getChildAt(i));
        }
    }
}
