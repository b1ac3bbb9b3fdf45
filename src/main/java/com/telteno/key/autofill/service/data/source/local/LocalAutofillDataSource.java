package com.telteno.key.autofill.service.data.source.local;

import android.net.Uri;

import com.telteno.key.autofill.service.data.DataCallback;
import com.telteno.key.autofill.service.data.source.local.db.AutofillDao;
import com.telteno.key.autofill.service.model.AutofillDataset;
import com.telteno.key.autofill.service.model.DatasetWithFilledAutofillFields;
import com.telteno.key.autofill.service.model.FieldTypeWithHeuristics;
import com.telteno.key.autofill.service.model.FilledAutofillField;
import com.telteno.key.autofill.service.util.AppExecutors;
import com.telteno.key.internal.pojo.Entry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import app.core.AccountManager;
import app.core.VaultSync;

/** Field types from the autofill database and datasets from the vault's entries. */
public class LocalAutofillDataSource {

    private static LocalAutofillDataSource sInstance;

    private final AutofillDao mAutofillDao;
    private final AppExecutors mAppExecutors;

    private LocalAutofillDataSource(AutofillDao autofillDao, AppExecutors appExecutors) {
        mAutofillDao = autofillDao;
        mAppExecutors = appExecutors;
    }

    public static synchronized LocalAutofillDataSource getInstance(AutofillDao autofillDao,
                                                                   AppExecutors appExecutors) {
        if (sInstance == null || sInstance.mAutofillDao != autofillDao) {
            sInstance = new LocalAutofillDataSource(autofillDao, appExecutors);
        }
        return sInstance;
    }

    /** The field types keyed by each of their autofill hints, in the order of the defaults. */
    public void getFieldTypeByAutofillHints(DataCallback<HashMap<String, FieldTypeWithHeuristics>> callback) {
        mAppExecutors.diskIO().execute(() -> {
            HashMap<String, FieldTypeWithHeuristics> fieldTypeMap = loadFieldTypes();
            mAppExecutors.mainThread().execute(() -> {
                if (fieldTypeMap.isEmpty()) callback.onDataNotAvailable("No field types");
                else callback.onLoaded(fieldTypeMap);
            });
        });
    }

    /**
     * One dataset per vault entry (not deleted, with a username or password) whose url host is the
     * web domain (or, for an app, its package name) or a subdomain of it, or whose service is that
     * domain or package name itself, with a value for each of the hints' field types.
     */
    public void getAutofillDatasets(List<String> allHints, String webDomain,
                                    DataCallback<List<DatasetWithFilledAutofillFields>> callback) {
        VaultSync vault = AccountManager.getInstance().vault;
        List<Entry> entries = vault == null ? new ArrayList<>() : new ArrayList<>(vault.entries);
        mAppExecutors.diskIO().execute(() -> {
            HashMap<String, FieldTypeWithHeuristics> fieldTypeMap = loadFieldTypes();
            List<DatasetWithFilledAutofillFields> datasets = new ArrayList<>();
            for (Entry entry : entries) {
                if (entry.isDeleted() || !matches(entry, webDomain)) continue;
                String username = entry.getUsername() == null ? "" : entry.getUsername();
                String password = entry.getPassword() == null ? "" : entry.getPassword();
                if (username.isEmpty() && password.isEmpty()) continue;
                DatasetWithFilledAutofillFields dataset = new DatasetWithFilledAutofillFields(
                        new AutofillDataset(entry.getId(), username.isEmpty() ? entry.getService()
                                : entry.getService() + " (" + username + ")", entry.getStyle(), entry.getColor()));
                for (String hint : allHints) {
                    FieldTypeWithHeuristics fieldType = fieldTypeMap.get(hint);
                    if (fieldType == null || dataset.getField(fieldType.typeName) != null) continue;
                    String value = "password".equals(fieldType.typeName) ? password : username;
                    if (!value.isEmpty()) dataset.filledAutofillFields.add(new FilledAutofillField(fieldType.typeName, value));
                }
                if (!dataset.filledAutofillFields.isEmpty()) datasets.add(dataset);
            }
            mAppExecutors.mainThread().execute(() -> callback.onLoaded(datasets));
        });
    }

    private HashMap<String, FieldTypeWithHeuristics> loadFieldTypes() {
        HashMap<String, FieldTypeWithHeuristics> fieldTypeMap = new LinkedHashMap<>();
        for (FieldTypeWithHeuristics fieldType : mAutofillDao.getFieldTypes()) {
            for (String hint : fieldType.autofillHints) fieldTypeMap.put(hint, fieldType);
        }
        return fieldTypeMap;
    }

    /**
     * A package name "com.example.shop" is read as the domain "shop.example.com". The service
     * matches as an autofill save stores it: the package name or web domain, www. ignored.
     */
    private static boolean matches(Entry entry, String webDomain) {
        String domain = host(webDomain);
        if (domain.isEmpty()) return false;
        String url = entry.getUrl() == null ? "" : entry.getUrl().trim();
        String host = host(url.contains("://") ? url : "http://" + url);
        if (!host.isEmpty()) {
            if (withinSite(host, domain)) return true;
            List<String> reversed = new ArrayList<>(Arrays.asList(domain.split("\\.")));
            Collections.reverse(reversed);
            if (withinSite(host, String.join(".", reversed))) return true;
        }
        String service = entry.getService() == null ? "" : host(entry.getService().trim());
        return service.equals(domain);
    }

    /** The host is the domain or a subdomain of it. */
    private static boolean withinSite(String host, String domain) {
        return host.equals(domain) || host.endsWith("." + domain);
    }

    private static String host(String url) {
        String host = url.contains("://") ? Uri.parse(url).getHost() : url;
        if (host == null) return "";
        host = host.toLowerCase(Locale.ROOT);
        return host.startsWith("www.") ? host.substring(4) : host;
    }
}
