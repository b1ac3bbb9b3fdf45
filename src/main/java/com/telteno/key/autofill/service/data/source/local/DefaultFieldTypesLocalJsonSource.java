/*
 * Reads the field type list bundled as a raw JSON resource with Gson, for the database to copy
 * when it is created; one instance is kept per Resources object.
 */
package com.telteno.key.autofill.service.data.source.local;

import android.content.res.Resources;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.telteno.key.R;
import com.telteno.key.autofill.service.model.FieldTypeWithHeuristics;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.List;

/** The default field types shipped with the app in res/raw/default_field_types.json. */
public class DefaultFieldTypesLocalJsonSource {

    private static DefaultFieldTypesLocalJsonSource sInstance;

    private final Resources mResources;
    private final Gson mGson;

    private DefaultFieldTypesLocalJsonSource(Resources resources, Gson gson) {
        mResources = resources;
        mGson = gson;
    }

    public static synchronized DefaultFieldTypesLocalJsonSource getInstance(Resources resources, Gson gson) {
        // Resources are compared by reference, so a new object replaces the instance, while a gson
        // passed with the same resources is ignored.
        if (sInstance == null || sInstance.mResources != resources) {
            sInstance = new DefaultFieldTypesLocalJsonSource(resources, gson);
        }
        return sInstance;
    }

    public List<FieldTypeWithHeuristics> getDefaultFieldTypes() {
        try (Reader reader = new InputStreamReader(
                mResources.openRawResource(R.raw.default_field_types), StandardCharsets.UTF_8)) {
            // The anonymous TypeToken subclass keeps the element type, which a plain List.class
            // would lose.
            return mGson.fromJson(reader, new TypeToken<List<FieldTypeWithHeuristics>>() {}.getType());
        } catch (java.io.IOException e) {
            // A read failure becomes unchecked; try-with-resources closes the reader either way.
            throw new IllegalStateException(e);
        }
    }
}
