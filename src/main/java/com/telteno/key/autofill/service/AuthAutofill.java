/*
 * Shows a message and a button that opens the login screen, passing the LOCK flag on, then waits
 * for the app to be usable. On a resume that passes its checks, it reads the FillRequest from the
 * requestBundle extra, parses its structures, loads field types by hint from the local data
 * source, and then loads the datasets matching the web domain or client package. These, cut to the
 * service's fetch count and with a placeholder when none match, become a FillResponse returned as
 * the authentication result. Any data failure just finishes the activity without a result.
 */
package com.telteno.key.autofill.service;

import android.app.Activity;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.view.autofill.AutofillManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.telteno.key.R;
import com.telteno.key.autofill.service.data.ClientViewMetadata;
import com.telteno.key.autofill.service.data.ClientViewMetadataBuilder;
import com.telteno.key.autofill.service.data.DataCallback;
import com.telteno.key.autofill.service.data.adapter.DatasetAdapter;
import com.telteno.key.autofill.service.data.adapter.ResponseAdapter;
import com.telteno.key.autofill.service.data.source.local.DefaultFieldTypesLocalJsonSource;
import com.telteno.key.autofill.service.data.source.local.LocalAutofillDataSource;
import com.telteno.key.autofill.service.data.source.local.db.AutofillDatabase;
import com.telteno.key.autofill.service.model.AutofillDataset;
import com.telteno.key.autofill.service.model.DatasetWithFilledAutofillFields;
import com.telteno.key.autofill.service.model.FieldTypeWithHeuristics;
import com.telteno.key.autofill.service.util.AppExecutors;
import com.telteno.key.autofill.service.util.Util;

import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import app.core.AccountManager;
import app.core.LoginActivity;
import app.core.MainActivity;
import app.core.Prefs;

/**
 * The screen the authentication of a fill response opens (the app closed or locked): its button
 * opens LoginActivity (LOCK passed on); once the app is open and unlocked it answers the fill
 * request in "requestBundle" with the vault's datasets, as the service would.
 */
public class AuthAutofill extends Activity {

    /**
     * Set once an answer starts, so a later resume does not start a second load and a second
     * response.
     */
    private boolean answering;

    /** The dataset shown when no entry fits; its fields get no value. */
    public static DatasetWithFilledAutofillFields getNoMatchEmptyData(String webDomain, String name) {
        // String.format puts webDomain into the name pattern: the pattern "No match for %s" with
        // example.com gives "No match for example.com".
        return new DatasetWithFilledAutofillFields(
                new AutofillDataset("NO_MATCH", String.format(name, webDomain), null, null));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Raw pixels, not scaled by density.
        layout.setPadding(48, 48, 48, 48);
        TextView message = new TextView(this);
        message.setText(R.string.autofill_auth_message);
        Button open = new Button(this);
        open.setText(R.string.autofill_auth_open);
        open.setOnClickListener(v -> {
            Intent intent = new Intent(this, LoginActivity.class);
            if (getIntent().getBooleanExtra("LOCK", false)) intent.putExtra("LOCK", true);
            // The login result is not read here; coming back to this activity runs onResume, which
            // rechecks the state and answers.
            startActivityForResult(intent, 1);
        });
        layout.addView(message);
        layout.addView(open);
        setContentView(layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (answering || AccountManager.getInstance().isLoggedIn()
                || !Prefs.getString("locked").isEmpty() || MainActivity.current == null) return;
        Bundle requestBundle = getIntent().getBundleExtra("requestBundle");
        // Without a bundle or request there is nothing to answer, so the screen closes with no
        // result.
        FillRequest request = requestBundle == null ? null : requestBundle.getParcelable("fillRequest");
        if (request == null) {
            finish();
            return;
        }
        answering = true;
        // One structure per fill context, in request order; the last one supplies the client's
        // package below.
        List<AssistStructure> structures = request.getFillContexts().stream()
                .map(FillContext::getStructure).collect(Collectors.toList());
        ClientParser parser = new ClientParser(structures);
        AppExecutors appExecutors = new AppExecutors();
        LocalAutofillDataSource dataSource = LocalAutofillDataSource.getInstance(
                AutofillDatabase.getInstance(this, DefaultFieldTypesLocalJsonSource.getInstance(getResources(),
                        new Gson()), appExecutors).autofillDao(), appExecutors);
        dataSource.getFieldTypeByAutofillHints(new DataCallback<HashMap<String, FieldTypeWithHeuristics>>() {
            @Override
            public void onLoaded(HashMap<String, FieldTypeWithHeuristics> fieldTypeMap) {
                ClientViewMetadata metadata = new ClientViewMetadataBuilder(parser, fieldTypeMap)
                        .buildClientViewMetadata();
                String webDomain;
                // A SecurityException from getWebDomain goes to the outer onDataNotAvailable,
                // which finishes.
                try {
                    webDomain = metadata.getWebDomain();
                } catch (SecurityException e) {
                    onDataNotAvailable(e.getMessage());
                    return;
                }
                ComponentName client = structures.get(structures.size() - 1).getActivityComponent();
                String packageName = client == null ? "" : client.getPackageName();
                // The web domain is the lookup key only for a browser client; for other apps, or
                // an empty domain, the package is used, so an app com.example.app is matched by
                // "com.example.app".
                if (webDomain.isEmpty() || !Util.isBrowser(AuthAutofill.this, packageName)) {
                    webDomain = packageName;
                }
                // An effectively final copy, so the inner callback can capture it.
                String domain = webDomain;
                dataSource.getAutofillDatasets(metadata.getAllHints(), domain,
                        new DataCallback<List<DatasetWithFilledAutofillFields>>() {
                            @Override
                            public void onLoaded(List<DatasetWithFilledAutofillFields> data) {
                                // An empty result gets the placeholder dataset, so the user sees
                                // the no-match entry instead of nothing.
                                if (data.isEmpty()) {
                                    data.add(getNoMatchEmptyData(domain, getString(R.string.datasetNoMatch)));
                                }
                                // Only the first FETCH_PASSWORD_NUM datasets are passed: with 12
                                // found and a limit of 5, datasets 0 to 4 are used.
                                FillResponse response = new ResponseAdapter(AuthAutofill.this, metadata,
                                        getPackageName(), new DatasetAdapter(parser)).buildResponse(request,
                                        fieldTypeMap, data.subList(0,
                                                Math.min(data.size(), KeyAutofillService.FETCH_PASSWORD_NUM)));
                                // EXTRA_AUTHENTICATION_RESULT hands the FillResponse back to the
                                // autofill framework, which uses it in place of the response that
                                // required authentication.
                                setResult(RESULT_OK, new Intent()
                                        .putExtra(AutofillManager.EXTRA_AUTHENTICATION_RESULT, response));
                                finish();
                            }

                            @Override
                            public void onDataNotAvailable(String msg, Object... params) {
                                finish();
                            }
                        });
            }

            @Override
            public void onDataNotAvailable(String msg, Object... params) {
                finish();
            }
        });
    }
}
