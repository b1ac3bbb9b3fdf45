/*
 * Android autofill service that answers fill requests with saved datasets or an unlock prompt, and
 * turns save requests into an activity launch that stores the entered values. Both request paths
 * parse every fill context's AssistStructure with ClientParser and load the field-type map
 * asynchronously. Inside that callback they rebuild the shared fields mClientViewMetadata,
 * mResponseAdapter or mAutofillDataBuilder and check the caller's package signatures. Only then do
 * they hand off to the private helpers, which read those fields and so must run after the callback
 * has set them. When AccountManager reports a logged-in state, fill answers with a null response
 * and save returns at once.
 */
package com.telteno.key.autofill.service;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.app.assist.AssistStructure;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.service.autofill.AutofillService;
import android.service.autofill.FillCallback;
import android.service.autofill.FillContext;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.SaveCallback;
import android.service.autofill.SaveRequest;

import com.telteno.key.R;
import com.telteno.key.autofill.service.data.AutofillDataBuilder;
import com.telteno.key.autofill.service.data.ClientAutofillDataBuilder;
import com.telteno.key.autofill.service.data.ClientViewMetadata;
import com.telteno.key.autofill.service.data.ClientViewMetadataBuilder;
import com.telteno.key.autofill.service.data.DataCallback;
import com.telteno.key.autofill.service.data.adapter.DatasetAdapter;
import com.telteno.key.autofill.service.data.adapter.ResponseAdapter;
import com.telteno.key.autofill.service.data.source.PackageVerificationDataSource;
import com.telteno.key.autofill.service.data.source.local.DefaultFieldTypesLocalJsonSource;
import com.telteno.key.autofill.service.data.source.local.DigitalAssetLinksRepository;
import com.telteno.key.autofill.service.data.source.local.LocalAutofillDataSource;
import com.telteno.key.autofill.service.data.source.local.SharedPrefsPackageVerificationRepository;
import com.telteno.key.autofill.service.data.source.local.db.AutofillDatabase;
import com.telteno.key.autofill.service.model.DalCheck;
import com.telteno.key.autofill.service.model.DalInfo;
import com.telteno.key.autofill.service.model.DatasetWithFilledAutofillFields;
import com.telteno.key.autofill.service.model.FieldTypeWithHeuristics;
import com.telteno.key.autofill.service.util.AppExecutors;
import com.telteno.key.autofill.service.util.Util;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.stream.Collectors;

import app.core.App;
import app.core.Prefs;
import app.core.EntryDetailActivity;
import app.core.DeviceCheck;
import app.core.AccountManager;
import app.core.LoginActivity;
import app.core.MainActivity;
import app.core.CrashReporter;

/**
 * Extends {@link AutofillService} in order to provide an alternative service for UI, so user can
 * authenticate in order to access datasets.
 */
public class KeyAutofillService extends AutofillService {

    /**
     * Limit the number of datasets we provide per response.
     */
    public static final int FETCH_PASSWORD_NUM = 6;

    /**
     * Built once in onCreate; serves the field-type map lookups and the dataset queries for both
     * request paths.
     */
    private LocalAutofillDataSource mLocalAutofillDataSource;
    /**
     * Resolves whether a web domain is linked to an app package; used only on the save path.
     */
    private DigitalAssetLinksRepository mDalRepository;
    /**
     * Its putPackageSignatures result decides whether either request may go on; false ends the
     * request with the invalid_signature message.
     */
    private PackageVerificationDataSource mPackageVerificationRepository;
    /**
     * Assigned only inside onSaveRequest's field-type callback and read later by
     * buildAndSaveAutofillData, so the latter depends on that assignment having happened first.
     */
    private AutofillDataBuilder mAutofillDataBuilder;
    /**
     * Rebuilt on every fill and save request from the parser and field-type map; the web-domain
     * lookups and getAllHints read whichever request set it last.
     */
    private ClientViewMetadata mClientViewMetadata;
    /**
     * Created per fill request with this service's own package name and a DatasetAdapter over the
     * parser; fetchDataAndGenerateResponse uses it to build every fill response.
     */
    private ResponseAdapter mResponseAdapter;

    @Override
    public void onConnected() {
        Util.logd("onConnected");
    }

    @Override
    public void onDisconnected() {
        Util.logd("onDisconnected");
    }

    @Override
    public void onCreate() {
        // The base class must be initialised before getResources and getPackageManager are used
        // below.
        super.onCreate();

        // This executor set goes to the database; the data source below receives its own separate
        // AppExecutors instance.
        AppExecutors appExecutors = new AppExecutors();
        Gson gson = new GsonBuilder().create();
        // The data source wraps the database DAO, and the database is given the default field
        // types loaded from resources with Gson.
        mLocalAutofillDataSource = LocalAutofillDataSource.getInstance(
                AutofillDatabase.getInstance(this,
                        DefaultFieldTypesLocalJsonSource.getInstance(getResources(), gson),
                        appExecutors).autofillDao(),
                new AppExecutors());
        mDalRepository = DigitalAssetLinksRepository.getInstance(getPackageManager());
        mPackageVerificationRepository =
                SharedPrefsPackageVerificationRepository.getInstance(this);
    }

    @Override
    public void onFillRequest(FillRequest request,
                              CancellationSignal cancellationSignal,
                              FillCallback callback) {

        // A null FillResponse tells the framework there is nothing to offer, so no suggestions
        // appear while logged in.
        if (AccountManager.getInstance().isLoggedIn())
            try {
                // FillCallback throws IllegalStateException if the request was already answered;
                // the exception is reported instead of crashing the service.
                callback.onSuccess(null);
            }
            catch (IllegalStateException ex) { CrashReporter.report(ex); }
        else {
            final List<FillContext> fillContexts = request.getFillContexts();
            // All contexts are parsed together so that fields seen on earlier screens of the same
            // session count too.
            final List<AssistStructure> structures =
                    fillContexts.stream().map(FillContext::getStructure).collect(Collectors.toList());
            // The last context holds the most recent screen; its component and structure supply
            // the package name and the debug dump.
            final AssistStructure latestStructure = fillContexts.get(fillContexts.size() - 1).getStructure();
            final ClientParser parser = new ClientParser(structures);

            // The lookup is asynchronous; everything that needs the field types, including the
            // signature check, runs inside onLoaded.
            mLocalAutofillDataSource.getFieldTypeByAutofillHints(
                    new DataCallback<HashMap<String, FieldTypeWithHeuristics>>() {
                        @Override
                        public void onLoaded(HashMap<String, FieldTypeWithHeuristics> fieldTypeMap) {
                            DatasetAdapter datasetAdapter = new DatasetAdapter(parser);

                            ClientViewMetadataBuilder clientViewMetadataBuilder =
                                new ClientViewMetadataBuilder(
                                    parser, fieldTypeMap);
                            // Stored in the field rather than a local because
                            // fetchDataAndGenerateResponse reads the hints from it.
                            mClientViewMetadata =
                                clientViewMetadataBuilder.buildClientViewMetadata();

                            mResponseAdapter = new ResponseAdapter(KeyAutofillService.this,
                                    mClientViewMetadata, getPackageName(), datasetAdapter);

                            // Stays empty when the structure or its activity component is null,
                            // and that empty name is what the signature check receives.
                            String packageName = "";
                            if (latestStructure != null) {
                                if (latestStructure.getActivityComponent() != null) {
                                    packageName =
                                        latestStructure.getActivityComponent().getPackageName();
                                }
                            }
                            // A false result ends the request with an error, before any cancel
                            // listener is set or data is queried.
                            if (!mPackageVerificationRepository.putPackageSignatures(packageName)) {
                                try {
                                    callback.onFailure(getString(R.string.invalid_signature));
                                }
                                catch (IllegalStateException ex) { CrashReporter.report(ex); }
                                return;
                            }

                            // Client state and the full view tree are logged only when verbose
                            // logging is enabled.
                            if (Util.logVerboseEnabled()) {
                                Util.logv("onFillRequest(): clientState=%s",
                                    Util.bundleToString(request.getClientState()));
                                Util.dumpStructure(latestStructure);
                            }
                            // On cancel the framework is told the request failed with "Canceled";
                            // a callback that was already answered throws, and that is reported.
                            cancellationSignal.setOnCancelListener(() -> {
                                try { callback.onFailure("Canceled"); }
                                catch (IllegalStateException ex) { CrashReporter.report(ex); }
                            });

                            // A SecurityException from getWebDomain is swallowed, so the lookup
                            // falls back to the empty domain and then to the package name.
                            String webDomain = "";
                            try {
                                webDomain = mClientViewMetadata.getWebDomain();
                            } catch (SecurityException e) {
                            }
                            String finalPackageName = packageName;
                            // The web domain is used only for browsers. A browser page with domain
                            // "example.com" looks up "example.com"; a non-browser app, or a
                            // browser with no domain, looks up its package name.
                            String finalWebDomain = !webDomain.isEmpty() && Util.isBrowser(KeyAutofillService.this, finalPackageName)
                                    ? webDomain : finalPackageName;

                            fetchDataAndGenerateResponse(request, fieldTypeMap, finalWebDomain, callback);
                        }

                        @Override
                        public void onDataNotAvailable(String msg, Object... params) {
                            // The message is formatted with its params before it reaches the
                            // framework.
                            try { callback.onFailure(String.format(msg, params)); }
                            catch (IllegalStateException ex) { CrashReporter.report(ex); }
                        }
                    }
            );
        }
    }

    /**
     * Chooses between an authentication-only response and real datasets, depending on whether the
     * app is unlocked and open.
     */
    private void fetchDataAndGenerateResponse(FillRequest request,
            HashMap<String, FieldTypeWithHeuristics> fieldTypeMap,
            String webDomain, FillCallback callback) {

            // A non-empty "locked" preference or no live MainActivity means the data cannot be
            // shown yet, so the response carries an intent that opens the unlock flow instead.
            if (!Prefs.getString("locked").isEmpty() || MainActivity.current == null) {
                PendingIntent intent = getAuthIntentSenderForResponse(this, request);
                FillResponse response = mResponseAdapter.buildResponse(request, intent);
                // When the adapter returns null, the method returns without calling the callback.
                if (response != null)
                    try {
                        callback.onSuccess(response);
                    }
                    catch (IllegalStateException ex) { CrashReporter.report(ex); }
                return;
            }

            // app is open and unlocked
            mLocalAutofillDataSource.getAutofillDatasets(mClientViewMetadata.getAllHints(), webDomain,
                    new DataCallback<List<DatasetWithFilledAutofillFields>>() {
                        @Override
                        public void onLoaded(List<DatasetWithFilledAutofillFields> data) {
                            FillResponse response;

                            // For no matches, a placeholder dataset built from the lookup key and
                            // the datasetNoMatch text is added to the loaded list itself, so the
                            // dropdown shows a "no match" entry.
                            if (data.isEmpty()) {
                                DatasetWithFilledAutofillFields noMatchData = AuthAutofill.getNoMatchEmptyData(webDomain,
                                    getResources().getString(R.string.datasetNoMatch));

                                data.add(noMatchData);
                                response = mResponseAdapter.buildResponse(request, fieldTypeMap, data);

                            } else if (data.size() <= FETCH_PASSWORD_NUM) {
                                // Up to FETCH_PASSWORD_NUM datasets are passed through unchanged.
                                response = mResponseAdapter.buildResponse(request, fieldTypeMap, data);
                            } else {
                                // Only the first FETCH_PASSWORD_NUM entries in the loaded order
                                // are kept; with 9 matches, indices 0 to 5 are sent and 6 to 8 are
                                // dropped.
                                List<DatasetWithFilledAutofillFields> response_data = new ArrayList<>();
                                for (int idx = 0; idx < FETCH_PASSWORD_NUM; idx++)
                                    response_data.add(data.get(idx));

                                response = mResponseAdapter.buildResponse(request, fieldTypeMap, response_data);
                            }

                            try {
                                callback.onSuccess(response);
                            }
                            catch (IllegalStateException ex) { CrashReporter.report(ex); }
                        }

                        @Override
                        public void onDataNotAvailable(String msg, Object... params) {
                            // A missing-data result is logged as a warning and also reported as a
                            // failure to the framework.
                            Util.logw(msg, params);
                            try {
                                callback.onFailure(String.format(msg, params));
                            }
                            catch (IllegalStateException ex) { CrashReporter.report(ex); }
                        }
                    });
    }

    @Override
    public void onSaveRequest(SaveRequest request,
                              SaveCallback callback) {
        // While logged in the save request is dropped at once.
        if (AccountManager.getInstance().isLoggedIn())
            return;

        final List<FillContext> fillContexts = request.getFillContexts();
        final List<AssistStructure> structures =
                fillContexts.stream().map(FillContext::getStructure).collect(Collectors.toList());
        // The latest structure supplies the package name that the save is checked against and
        // stored under.
        final AssistStructure latestStructure = fillContexts.get(fillContexts.size() - 1).getStructure();
        final ClientParser parser = new ClientParser(structures);

        mLocalAutofillDataSource.getFieldTypeByAutofillHints(
                new DataCallback<HashMap<String, FieldTypeWithHeuristics>>() {
                    @Override
                    public void onLoaded(HashMap<String, FieldTypeWithHeuristics> fieldTypeMap) {

                        // Unlike the fill path, the component is read here without a null check on
                        // the structure or the component.
                        String packageName = latestStructure.getActivityComponent().getPackageName();

                        // Stored in the field because buildAndSaveAutofillData, reached through
                        // the domain check, reads it later.
                        mAutofillDataBuilder = new ClientAutofillDataBuilder(fieldTypeMap, getPackageName(),
                                packageName, parser);
                        ClientViewMetadataBuilder clientViewMetadataBuilder =
                                new ClientViewMetadataBuilder(
                                        parser, fieldTypeMap);
                        mClientViewMetadata =
                                clientViewMetadataBuilder.buildClientViewMetadata();

                        // Same signature gate as the fill path: a false result ends the save with
                        // invalid_signature.
                        if (!mPackageVerificationRepository.putPackageSignatures(packageName)) {
                            try {
                                callback.onFailure(getString(R.string.invalid_signature));
                            }
                            catch (IllegalStateException ex) { CrashReporter.report(ex); }
                            return;
                        }

                        // The same client-state line is logged twice when verbose logging is on.
                        if (Util.logVerboseEnabled()) {
                            Util.logv("onSaveRequest(): clientState=%s",
                                    Util.bundleToString(request.getClientState()));

                            Util.logv("onSaveRequest(): clientState=%s",
                                    Util.bundleToString(request.getClientState()));
                        }

                        // The structure dump runs here whether or not verbose logging is enabled.
                        Util.dumpStructure(latestStructure);
                        checkWebDomainAndBuildAutofillData(packageName, callback);
                    }

                    @Override
                    public void onDataNotAvailable(String msg, Object... params) {
                        // The save path treats a missing field-type map as an error, logs it, and
                        // reports the formatted message.
                        Util.loge("Should not happen - could not find field types.");
                        try { callback.onFailure(String.format(msg, params)); }
                        catch (IllegalStateException ex) { CrashReporter.report(ex); }
                    }
                }
        );
    }

    /**
     * Decides what key the saved data goes under. A web domain must be confirmed as linked to the
     * app before saving; without one, the package name is used.
     */
    private void checkWebDomainAndBuildAutofillData(String packageName, SaveCallback callback) {
        String webDomain = "";
        try {
            // Unlike the fill path, a SecurityException here ends the save with
            // invalid_assist_structure instead of falling back.
            webDomain = mClientViewMetadata.getWebDomain();
        } catch (SecurityException e) {
            Util.logw(e.getMessage());
            try {
                callback.onFailure(getString(R.string.invalid_assist_structure));
            }
            catch (IllegalStateException ex) { CrashReporter.report(ex); }
            return;
        }

        // Effectively final copy so the anonymous callback below can read it.
        final String finalWebDomain = webDomain;

        // Save to web domain where a data inputted
        if (webDomain != null && webDomain.length() > 0) {
            Util.DalCheckRequirement dalCheckRequirement =
                    Util.DalCheckRequirement.Disabled;
            // The check runs with the Disabled requirement; the callback reports linked or not, or
            // no data.
            mDalRepository.checkValid(dalCheckRequirement, new DalInfo(webDomain, packageName),
                    new DataCallback<DalCheck>() {
                        @Override
                        public void onLoaded(DalCheck dalCheck) {
                            // Only a linked domain is saved; the domain is passed on as the key in
                            // place of the package name.
                            if (dalCheck.linked) {
                                Util.logd("Domain %s is valid for %s", finalWebDomain, packageName);
                                buildAndSaveAutofillData(finalWebDomain);
                            } else {
                                Util.loge("Could not associate web domain %s with app %s",
                                        finalWebDomain, packageName);
                                try {
                                    // An unlinked domain ends the save with no_verify_domain, and
                                    // nothing is stored.
                                    callback.onFailure(getString(R.string.no_verify_domain));
                                }
                                catch (IllegalStateException ex) { CrashReporter.report(ex); }


                            }
                        }

                        @Override
                        public void onDataNotAvailable(String msg, Object... params) {
                            Util.logw(msg, params);
                            try {
                                // A check that produced no data is treated the same as an unlinked
                                // domain.
                                callback.onFailure(getString(R.string.no_verify_domain));
                            }
                            catch (IllegalStateException ex) { CrashReporter.report(ex); }
                        }
                    });
        } else {
            Util.loge("no web domain");
            // With no web domain the data is keyed by the app's package name.
            buildAndSaveAutofillData(packageName);
        }
    }

    /**
     * The argument is the save key, which is either a web domain or a package name depending on
     * the caller. The builder splits the parsed fields into datasets by partition, and an empty
     * result saves nothing.
     */
    private void buildAndSaveAutofillData(String packageName) {
        List<DatasetWithFilledAutofillFields> datasetWithFilledAutofillFieldsList =
                mAutofillDataBuilder.buildDatasetsByPartition();


        if (!datasetWithFilledAutofillFieldsList.isEmpty()) {
            // Save only first dataset
            createNewDataSet(datasetWithFilledAutofillFieldsList, packageName);
        }
    }

    /**
     * Packs the first dataset's filled fields into a Bundle and starts the activity that completes
     * the save. Which activity is chosen depends on the lock preference and on which activities
     * currently exist.
     */
    private void createNewDataSet(List<DatasetWithFilledAutofillFields> datasetWithFilledAutofillFieldsList,
                                  String packageName) {
        Bundle autofillData = new Bundle();
        autofillData.putParcelableArrayList("autofilldata",
                datasetWithFilledAutofillFieldsList.get(0).filledAutofillFields);

        Intent intent;
        // Unlocked with MainActivity alive: the entry detail screen opens straight away, marked
        // with "autofill".
        if (Prefs.getString("locked").isEmpty() && MainActivity.current != null) {
            intent = new Intent(App.getAppContext(), EntryDetailActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            intent.putExtra("autofill", true);
        }
        else {
            // Locked while a LoginActivity exists, the login screen is reused through
            // authenKEYSaveIntent. Every other case starts LoginActivity by component through
            // launchKEYSaveIntent. Both are marked with "autofillsave".
            if (!Prefs.getString("locked").isEmpty() && LoginActivity.instance != null)
                intent = authenKEYSaveIntent();
            else {
                intent = launchKEYSaveIntent();
            }
            intent.putExtra("autofillsave", true);
        }

        intent.putExtra("package", packageName);
        intent.putExtra("autofilldata", autofillData);
        // The service is not an Activity, so startActivity here needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    /**
     * Builds the PendingIntent the fill response fires when the user picks the locked entry.
     */
    private PendingIntent getAuthIntentSenderForResponse(Context context,
            FillRequest currentRequest) {
        Intent intent;

        // When MainActivity is absent and either the token or the session key is null, the full
        // AuthAutofill launch is used. In every other case the LOCK variant is used.
        if (MainActivity.current == null && (AccountManager.getInstance().token == null
            || AccountManager.getInstance().sessionKey == null)) {
            // KEY is not open or logged in
            intent = launchKEYIntent();
        }
        else // KEY is open, user just need to authorize autofill
            intent = authenKEYIntent();

        // The original FillRequest travels inside a bundle under "requestBundle" so the launched
        // activity can rebuild the response after unlocking.
        Bundle extras = new Bundle();
        extras.putParcelable("fillRequest", currentRequest);
        intent.putExtra("requestBundle", extras);

        // Mutable: the system adds the assist structure to the authentication intent.
        return PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    /**
     * Targets AuthAutofill by explicit component name, kept out of recents, with no LOCK extra.
     */
    private Intent launchKEYIntent() {
        String packageName = getPackageName();
        ComponentName cName = new ComponentName(packageName, AuthAutofill.class.getName());
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setComponent(cName);
        return intent;
    }

    /**
     * Targets LoginActivity by component, kept out of recents, with no LOCK extra.
     */
    private Intent launchKEYSaveIntent() {
        String packageName = this.getApplicationContext().getPackageName();
        ComponentName cName = new ComponentName(packageName, LoginActivity.class.getName());
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        intent.setComponent(cName);
        return intent;
    }

    /**
     * Targets AuthAutofill with LOCK set to true.
     */
    private Intent authenKEYIntent() {
        Intent intent = new Intent(this, AuthAutofill.class);
        intent.putExtra("LOCK", true);
        return intent;
    }

    /**
     * LOCK is added only when MainActivity is alive; otherwise the login screen opens without it.
     */
    private Intent authenKEYSaveIntent() {
        Intent intent = new Intent(App.getAppContext(), LoginActivity.class);
        if (MainActivity.current != null)
            intent.putExtra("LOCK", true);
        return intent;
    }

    /**
     * Produces one string that identifies a package's signing certificates. Each certificate is
     * hashed with SHA-256 and hex-encoded through DeviceCheck.toHex, then the hashes are
     * concatenated. Exceptions from the package lookup or the digest are passed to the caller.
     */
    private String getCertificatesHash(String packageName) throws Exception {
        Context context = this.getApplicationContext();
        PackageManager pkgManager = context.getPackageManager();
        @SuppressLint("PackageManagerGetSignatures")
        PackageInfo packageInfo = pkgManager.getPackageInfo(
                packageName, PackageManager.GET_SIGNATURES);

        // One hash slot is reserved per certificate.
        int len = packageInfo.signatures.length;
        List<String> hashes = new ArrayList<>(len);

        for (Signature signature : packageInfo.signatures) {
            byte[] certificate = signature.toByteArray();

            // getting the SHA256 fingerprint of the signature
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(certificate);
            byte[] certRawBytes = digest.digest();
            hashes.add(DeviceCheck.toHex(certRawBytes));
        }
        // Sorting makes the result independent of the order the signatures come back in; hashes
        // "b1…" and "a2…" always join as "a2…b1…".
        Collections.sort(hashes);

        // The hashes are joined with no separator, so the length is 64 hex characters per
        // certificate if toHex writes two characters per byte.
        StringBuilder hashString = new StringBuilder();
        for (int i = 0; i < hashes.size(); i++) {
            hashString.append(hashes.get(i));
        }

        return hashString.toString();
    }
}
