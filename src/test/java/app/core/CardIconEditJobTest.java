/*
 * Drives CardIconEditActivity through its style and colour grids and its back key, then reads the
 * result intent it sets. Each test checks the extras returned for the choices made or for the
 * defaults.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The entry screen's icon opens CardIconEditActivity; done returns the choice. */
@RunWith(RobolectricTestRunner.class)
public class CardIconEditJobTest {

    /**
     * Under Robolectric a RecyclerView creates no item views until it is measured and laid out, so
     * the grid is given a fixed 1080 by 1920 size first; findViewWithTag then finds the item bound
     * to that tag, and a tag with no item gives null and fails the click.
     */
    private static void tap(Activity activity, int grid, String tag) {
        RecyclerView view = activity.findViewById(grid);
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 1920);
        view.findViewWithTag(tag).performClick();
    }

    @Test
    public void doneReturnsStyleColorTitleUrlType() {
        // The screen opens with style "card", a blue colour and the title "example.com".
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardIconEditActivity.class)
                .putExtra("style", "card").putExtra("color", "#1565C0").putExtra("title", "example.com");
        CardIconEditActivity activity = Robolectric.buildActivity(CardIconEditActivity.class, intent).setup().get();
        // Picks style "credit" and colour "#C62828", then confirms with the done menu item.
        tap(activity, R.id.styleView, "credit");
        tap(activity, R.id.colorView, "#C62828");
        shadowOf(activity).clickMenuItem(R.id.action_done);

        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("credit", result.getStringExtra("style"));
        assertEquals("#C62828", result.getStringExtra("color"));
        assertEquals("example.com", result.getStringExtra("title"));
        assertEquals("https://example.com", result.getStringExtra("url"));
        assertEquals(2, result.getIntExtra("type", 0));
    }

    @Test
    public void backWithAnUnknownColourReturnsTheDefaultIcon() {
        // No style extra and a colour string that is not a colour.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CardIconEditActivity.class)
                .putExtra("color", "not-a-colour").putExtra("title", "Mail");
        CardIconEditActivity activity = Robolectric.buildActivity(CardIconEditActivity.class, intent).setup().get();
        // Back sets a result too; the test expects the default style "card", the first colour in
        // IconFactory.COLORS and an empty url for the title "Mail".
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals("card", result.getStringExtra("style"));
        assertEquals(IconFactory.COLORS[0], result.getStringExtra("color"));
        assertEquals("", result.getStringExtra("url"));
    }
}
