/*
 * Starts a local test server holding one EULA text per language code, points the app's server_url
 * at it, opens the terms screen and returns whatever its remote_text view shows. The default test
 * locale should yield the eng text, and the zh-rCN qualifier the zhh text.
 */
package com.telteno.key.mainscreens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import com.telteno.key.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.core.Prefs;
import app.core.StubServer;

/** The terms screen shows the server's EULA text for the device language (zho asks for eula_zhh). */
@RunWith(RobolectricTestRunner.class)
public class TermsJobTest {
    private String shownText() throws Exception {
        StubServer server = new StubServer().start();
        server.putEulaText("eng", "English terms");
        server.putEulaText("zhh", "Chinese terms");
        Prefs.init(RuntimeEnvironment.getApplication());
        Prefs.put("server_url", server.url());
        TextView text = Robolectric.buildActivity(ActivityTerms.class).setup().get().findViewById(R.id.remote_text);
        // Waits up to 2000 rounds of 10 ms, about 20 seconds, while the text is empty. Each round
        // idles the main looper so the screen's result can be delivered; if nothing arrives, an
        // empty string is returned.
        for (int i = 0; i < 2000 && text.getText().length() == 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        server.stop();
        return text.getText().toString();
    }

    @Test
    public void showsTextForDeviceLanguage() throws Exception {
        assertEquals("English terms", shownText());
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chineseAsksForZhh() throws Exception {
        assertEquals("Chinese terms", shownText());
    }
}
