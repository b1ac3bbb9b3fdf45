/*
 * Runs the app's launch path once and reports what the user would see. startSplash from
 * SplashJobTest finds the intent the splash sends, and the named activity is built from that
 * intent. Its decor view is walked to print the visible texts, then drawn at 480 by 800 into a
 * PNG. NATIVE graphics mode is set so that drawing fills real pixels in the bitmap.
 */
package com.telteno.key.mainscreens;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import app.core.PlayStoreReferrerService;
import app.core.ReferrerClientImpl;

/**
 * The start: Robolectric creates the app from the manifest and starts the launcher activity
 * (ActivityMain) as Android would; the example follows the screen it opens and prints that
 * screen's name and visible texts, and saves a screenshot to target/start.png.
 * Run: mvn -B -o test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        // The device's Play Store answers the install-referrer lookup (a stand-in, no referrer).
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                ReferrerClientImpl.SERVICE, new PlayStoreReferrerService(""));
        Intent next = SplashJobTest.startSplash();
        assertNotNull(next);

        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(screen, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started: " + screen.getName());
        View root = activity.getWindow().getDecorView();
        print(root);

        // The decor view is measured and laid out at exactly 480 by 800 before drawing, since a
        // view with no layout has zero size and would draw nothing.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The path is relative to the working directory; FileOutputStream throws if the target
        // folder does not exist.
        File png = new File("target/start.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png.getAbsolutePath());
    }

    private static void print(View view) {
        // A hidden view's whole subtree is skipped, because isShown is false when the view or any
        // ancestor is not visible.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // Empty text falls back to the hint, so an empty field prints its hint; a view with
            // neither prints nothing.
            CharSequence shown = text.getText().length() > 0 ? text.getText() : text.getHint();
            if (shown != null && shown.length() > 0) {
                System.out.println("  " + view.getClass().getSimpleName() + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
