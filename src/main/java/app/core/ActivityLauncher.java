package app.core;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/** Starting and closing activities through androidx ActivityCompat (also named ActivityHelper). */
public final class ActivityLauncher {
    private ActivityLauncher() {
    }

    public static void startActivityForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        ActivityCompat.startActivityForResult(activity, intent, requestCode, options);
    }

    public static void launch(Activity activity, Intent intent, int requestCode, Bundle options) {
        startActivityForResult(activity, intent, requestCode, options);
    }

    public static void startForResult(Activity activity, Intent intent, int requestCode, Bundle options) {
        startActivityForResult(activity, intent, requestCode, options);
    }

    public static void startWithOptions(Activity activity, Intent intent, int requestCode, Bundle options) {
        startActivityForResult(activity, intent, requestCode, options);
    }

    public static void launch(Context context, Intent intent, Bundle options) {
        ContextCompat.startActivity(context, intent, options);
    }

    public static void start(Context context, Intent intent, Bundle options) {
        launch(context, intent, options);
    }

    public static void finishActivity(Activity activity) {
        activity.finish();
    }

    public static void close(Activity activity) {
        finishActivity(activity);
    }

    public static void refresh(Activity activity) {
        ActivityCompat.recreate(activity);
    }

    /** Up from a screen opened with a shared-element transition: reverses it and closes. */
    public static void navigateUp(Activity activity) {
        ActivityCompat.finishAfterTransition(activity);
    }

    public static void requestPermission(Activity activity, String[] permissions, int requestCode) {
        ActivityCompat.requestPermissions(activity, permissions, requestCode);
    }

    public static int checkPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission);
    }
}
