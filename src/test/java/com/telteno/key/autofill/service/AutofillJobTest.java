/*
 * Drives KeyAutofillService with the platform's own fill and save request objects under
 * Robolectric. Requests are built from a live LoginFormActivity whose AssistStructure is
 * attributed to the CLIENT package, which is installed with a chosen signature. fill and save pass
 * callbacks that record the answer, and await polls until an answer arrives or an activity is
 * started. setUp resets the shared state: an empty, unlocked vault on the AccountManager singleton
 * and MainActivity.current set, which tearDown clears. The tests cover matching entries to apps
 * and web domains, the dataset limit, inline suggestions, authentication while locked, and saving
 * after the signature changes.
 */
package com.telteno.key.autofill.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.slice.SliceItem;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.ICancellationSignal;
import android.os.Looper;
import android.service.autofill.Dataset;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.IFillCallback;
import android.service.autofill.ISaveCallback;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;
import android.util.Size;
import android.view.View;
import android.view.ViewGroup;
import android.view.autofill.AutofillManager;
import android.view.inputmethod.InlineSuggestionsRequest;
import android.widget.inline.InlinePresentationSpec;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.telteno.key.R;
import com.telteno.key.autofill.service.model.FilledAutofillField;
import com.telteno.key.internal.pojo.Entry;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.core.AccountManager;
import app.core.EntryDetailActivity;
import app.core.LoginActivity;
import app.core.MainActivity;
import app.core.Prefs;
import app.core.VaultSync;

/** The autofill service answering fill and save requests as Android sends them. */
@RunWith(RobolectricTestRunner.class)
public class AutofillJobTest {

    /**
     * The package the form is reported under; installClient registers it with a signature the
     * service can compare.
     */
    static final String CLIENT = "com.example.shop";

    /** A client app's login form. */
    public static class LoginFormActivity extends Activity {
        /**
         * Static so that each fill, which rebuilds the form, picks up the current value; tearDown
         * resets it.
         */
        static String webDomain; // a web page's domain, as a browser reports it; null for the app itself

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LinearLayout layout = new LinearLayout(this);
            EditText username = new EditText(this) {
                @Override
                public void onProvideAutofillStructure(android.view.ViewStructure structure, int flags) {
                    super.onProvideAutofillStructure(structure, flags);
                    // Only the username field carries the domain, and it is added while the
                    // autofill structure is built so it appears in the request.
                    if (webDomain != null) structure.setWebDomain(webDomain);
                }
            };
            username.setAutofillHints(View.AUTOFILL_HINT_USERNAME);
            username.setText("bob");
            EditText password = new EditText(this);
            password.setAutofillHints(View.AUTOFILL_HINT_PASSWORD);
            password.setText("s3cret");
            layout.addView(username);
            layout.addView(password);
            setContentView(layout);
        }
    }

    /**
     * Set up through Robolectric in each test, so its lifecycle has run before requests arrive.
     */
    private KeyAutofillService service;
    /**
     * Set by a callback to a FillResponse on success or to the message on failure; null means no
     * answer yet.
     */
    private Object answer;
    /**
     * Null unless a test asks for inline suggestions; request passes it into every FillRequest.
     */
    private InlineSuggestionsRequest inline;

    @Before
    public void setUp() {
        Prefs.init(RuntimeEnvironment.getApplication());
        // The client is first installed with signature "aa"; a later save after reinstalling with
        // another signature must fail.
        installClient("aa");
        service = Robolectric.setupService(KeyAutofillService.class);
        // An empty value means unlocked, while "1" makes the service answer with authentication.
        Prefs.putString("locked", "");
        AccountManager.getInstance().vault = new VaultSync();
        // Built but not set up; the service sees this static as the open app.
        MainActivity.current = Robolectric.buildActivity(MainActivity.class).get();
    }

    @After
    public void tearDown() {
        MainActivity.current = null;
        LoginFormActivity.webDomain = null;
    }

    @Test
    public void entrySavedFromAutofillIsOfferedBackButNotToALookAlikeSite() throws Exception {
        save();
        // The save starts EntryDetailActivity from the application, so the application's shadow
        // records it.
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        EntryDetailActivity detail = Robolectric.buildActivity(EntryDetailActivity.class, next).setup().get();
        detail.findViewById(R.id.entry_save).performClick();
        // Waits up to about 30 seconds for the detail screen's save to reach the vault.
        for (int i = 0; i < 3000 && AccountManager.getInstance().vault.entries.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        FillResponse response = (FillResponse) fill();
        // The first field value is the username "bob", taken from the entry just saved.
        assertEquals("bob", response.getDatasets().get(0).getFieldValues().get(0).getTextValue().toString());

        // An app that is no browser reports another site's domain: that site's entry is not offered.
        AccountManager.getInstance().vault.entries.clear();
        addEntry("Bank", "bank.example.org", "bob");
        LoginFormActivity.webDomain = "bank.example.org";
        response = (FillResponse) fill();
        // Without browser intent filters, a domain reported by this app is not used for matching,
        // so only the dataset with null values comes back.
        assertNull(response.getDatasets().get(0).getFieldValues().get(0)); // the "no match" dataset
        // A browser shows that site: its entry is offered; a look-alike site gets nothing.
        ComponentName browser = new ComponentName(CLIENT, CLIENT + ".Browser");
        IntentFilter pages = new IntentFilter(Intent.ACTION_VIEW);
        pages.addCategory(Intent.CATEGORY_BROWSABLE);
        pages.addDataScheme("http");
        // Adding an activity that handles browsable http VIEW intents makes CLIENT count as a
        // browser, so its reported domain is matched.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, pages);
        response = (FillResponse) fill();
        assertEquals("bob", response.getDatasets().get(0).getFieldValues().get(0).getTextValue().toString());

        AccountManager.getInstance().vault.entries.clear();
        addEntry("Shop", "shop.example.com", "bob");
        // This domain shares only the "shop" label with the entry's host and must not match.
        LoginFormActivity.webDomain = "shop.attacker.net";
        response = (FillResponse) fill();
        // Exactly one dataset is returned, the no-match one.
        assertEquals(1, response.getDatasets().size());
        assertNull(response.getDatasets().get(0).getFieldValues().get(0));
    }

    @Test
    public void openAndUnlockedAppAnswersWithAtMostSixVaultDatasets() throws Exception {
        // Eight entries match and one belongs to another site, yet only six datasets come back, so
        // the cap applies to the matches.
        for (int i = 0; i < 8; i++) addEntry("Shop " + i, "https://www.shop.example.com/login", "bob" + i);
        addEntry("Other", "https://other.org", "alice");
        FillResponse response = (FillResponse) fill();
        assertEquals(6, response.getDatasets().size());
        Dataset first = response.getDatasets().get(0);
        assertEquals("bob0", first.getFieldValues().get(0).getTextValue().toString());
        // The second field is the password, which addEntry sets to "pw" for every entry.
        assertEquals("pw", first.getFieldValues().get(1).getTextValue().toString());
        // A save info is attached so the platform can offer to save what the user types.
        assertNotNull(response.getSaveInfo());

        AccountManager.getInstance().vault.entries.clear();
        response = (FillResponse) fill();
        assertEquals(1, response.getDatasets().size());
        assertNull(response.getDatasets().get(0).getFieldValues().get(0));

        // A keyboard asking for inline suggestions gets one whose action no other app can fill in.
        Bundle style = new Bundle();
        // The style bundle carries the inline UI version key that the androidx inline library
        // reads; the two sizes give the allowed size range.
        style.putBundle("androidx.autofill.inline.ui.version:v1", new Bundle());
        inline = new InlineSuggestionsRequest.Builder(Collections.singletonList(new InlinePresentationSpec.Builder(
                new Size(100, 40), new Size(400, 80)).setStyle(style).build())).setMaxSuggestionCount(6).build();
        response = (FillResponse) fill();
        // The action is found among the slice items by its format; findFirst().get() throws if the
        // presentation has none.
        SliceItem action = response.getDatasets().get(0).getFieldInlinePresentation(0).getSlice().getItems().stream()
                .filter(item -> SliceItem.FORMAT_ACTION.equals(item.getFormat())).findFirst().get();
        assertTrue(action.getAction().isImmutable());
    }

    @Test
    public void lockedAppAnswersWithAuthenticationThatTheAuthScreenCompletes() throws Exception {
        Prefs.putString("locked", "1");
        FillResponse response = (FillResponse) fill();
        assertNotNull(response.getAuthentication());
        // While locked, the response holds only an authentication and its ids, with datasets left
        // null.
        assertEquals(2, response.getAuthenticationIds().length);
        assertNull(response.getDatasets());

        // The authentication intent of the service (app open, locked): its button unlocks in LoginActivity.
        addEntry("Shop", "shop.example.com", "bob");
        Bundle requestBundle = new Bundle();
        // AuthAutofill reads the original request from this bundle to build its answer once
        // unlocked.
        requestBundle.putParcelable("fillRequest", request());
        Intent intent = new Intent(service, AuthAutofill.class).putExtra("LOCK", true)
                .putExtra("requestBundle", requestBundle);
        ActivityController<AuthAutofill> controller = Robolectric.buildActivity(AuthAutofill.class, intent).setup();
        ViewGroup screen = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        // Child 1 of the content root is the unlock button; the lookup is by index, so a layout
        // change moves it.
        screen.getChildAt(1).performClick();
        Intent login = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("LOCK", false));

        // Clearing "locked" and cycling pause and resume lets the screen see the unlock when it
        // resumes and finish with a result.
        Prefs.putString("locked", "");
        controller.pause().resume();
        for (int i = 0; i < 3000 && !controller.get().isFinishing(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The result intent carries the FillResponse under the platform's authentication-result
        // extra.
        FillResponse result = shadowOf(controller.get()).getResultIntent()
                .getParcelableExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT);
        assertEquals("bob", result.getDatasets().get(0).getFieldValues().get(0).getTextValue().toString());
    }

    @Test
    public void saveOpensEntryDetailAndChangedSignatureFails() throws Exception {
        save();
        Intent next = shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(EntryDetailActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(CLIENT, next.getStringExtra("package"));
        ArrayList<FilledAutofillField> fields =
                next.getBundleExtra("autofilldata").getParcelableArrayList("autofilldata");
        assertEquals("bob", fields.get(0).getTextValue());
        assertEquals("s3cret", fields.get(1).getTextValue());

        // Reinstalling the client with "bb" changes the signature the service sees.
        installClient("bb");
        // The failure message from the save callback must equal the invalid_signature string.
        assertEquals(service.getString(R.string.invalid_signature), save().toString());
    }

    private void installClient(String signature) {
        PackageInfo info = new PackageInfo();
        info.packageName = CLIENT;
        info.signatures = new Signature[] {new Signature(signature)};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    private void addEntry(String service, String url, String username) {
        Entry entry = new Entry();
        entry.setService(service);
        entry.setUrl(url);
        entry.setUsername(username);
        entry.setPassword("pw");
        // The service name doubles as the id, so ids are unique only while service names differ.
        entry.setId(service);
        AccountManager.getInstance().vault.entries.add(entry);
    }

    private FillRequest request() {
        // Request id 1 matches the context id; inline stays null unless a test sets it.
        return new FillRequest(1, contexts(), new ArrayList<>(), null, 0, inline, null);
    }

    private ArrayList<FillContext> contexts() {
        Activity form = Robolectric.buildActivity(LoginFormActivity.class).setup().get();
        // The structure comes from the real form, and its component is then replaced with CLIENT's
        // so the service sees the client package.
        AssistStructure structure = new AssistStructure(form, true, 0);
        structure.setActivityComponent(new ComponentName(CLIENT, CLIENT + ".Login"));
        return new ArrayList<>(Collections.singletonList(new FillContext(1, structure,
                structure.getWindowNodeAt(0).getRootViewNode().getAutofillId())));
    }

    private Object fill() throws Exception {
        answer = null;
        service.onFillRequest(request(),
                new CancellationSignal(), new FillCallback(new IFillCallback.Stub() {
                    @Override
                    public void onCancellable(ICancellationSignal signal) {
                    }

                    @Override
                    public void onSuccess(FillResponse response) {
                        answer = response;
                    }

                    @Override
                    public void onFailure(int requestId, CharSequence message) {
                        answer = message;
                    }
                }, 1));
        return await();
    }

    private Object save() throws Exception {
        answer = null;
        // SaveCallback has no public constructor, so reflection reaches the one that takes the
        // binder callback.
        Constructor<SaveCallback> constructor = SaveCallback.class.getDeclaredConstructor(ISaveCallback.class);
        constructor.setAccessible(true);
        // Only onFailure records an answer; a successful save shows up instead as an activity
        // started by the application, which await also watches for.
        service.onSaveRequest(new SaveRequest(contexts(), null, null), constructor.newInstance(new ISaveCallback.Stub() {
            @Override
            public void onSuccess(android.content.IntentSender intentSender) {
            }

            @Override
            public void onFailure(CharSequence message) {
                answer = message;
            }
        }));
        return await();
    }

    /** The service reads its database on a worker thread and answers (or starts a screen) on the main looper. */
    private Object await() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Stops after 3000 rounds of 10 ms (about 30 seconds), when an answer arrives, or when the
        // application has started an activity; if only an activity was started, null is returned.
        for (int i = 0; i < 3000 && answer == null && shadowOf(app).peekNextStartedActivity() == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return answer;
    }
}
