/*
 * SQLite helper for the single field_type table. On first open it creates the table and fills it
 * from the bundled JSON defaults, and it hands out one AutofillDao bound to itself. One helper is
 * kept per application context.
 */
package com.telteno.key.autofill.service.data.source.local.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.key.autofill.service.data.source.local.DefaultFieldTypesLocalJsonSource;
import com.telteno.key.autofill.service.model.FieldTypeWithHeuristics;
import com.telteno.key.autofill.service.util.AppExecutors;

/** The autofill service's database: the field types, filled from the shipped defaults when created. */
public class AutofillDatabase extends SQLiteOpenHelper {

    private static AutofillDatabase sInstance;

    private final Context mContext;
    private final DefaultFieldTypesLocalJsonSource mDefaultFieldTypes;
    /**
     * Field initializers run before the constructor body, but the dao only stores this reference,
     * so the database is not touched yet.
     */
    private final AutofillDao mAutofillDao = new AutofillDao(this);

    private AutofillDatabase(Context context, DefaultFieldTypesLocalJsonSource defaultFieldTypes) {
        // Opens the file autofill.db at version 1, with no cursor factory.
        super(context, "autofill.db", null, 1);
        mContext = context;
        mDefaultFieldTypes = defaultFieldTypes;
    }

    /** The database is opened on first use by the dao, which runs on the executors' disk thread. */
    public static synchronized AutofillDatabase getInstance(Context context,
            DefaultFieldTypesLocalJsonSource defaultFieldTypes, AppExecutors appExecutors) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            // The old helper is closed before being replaced.
            if (sInstance != null) sInstance.close();
            sInstance = new AutofillDatabase(appContext, defaultFieldTypes);
        }
        return sInstance;
    }

    public AutofillDao autofillDao() {
        return mAutofillDao;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE field_type (type_name TEXT PRIMARY KEY, autofill_hints TEXT NOT NULL,"
                + " heuristics TEXT NOT NULL, save_info INTEGER NOT NULL, partition INTEGER NOT NULL)");
        // Rows go in the JSON's order, which gives the rowid order the dao reads back. A repeated
        // type_name breaks the primary key, so insertOrThrow throws and the open fails.
        for (FieldTypeWithHeuristics fieldType : mDefaultFieldTypes.getDefaultFieldTypes()) {
            ContentValues values = new ContentValues();
            values.put("type_name", fieldType.typeName);
            // Joined with ",", the form the dao splits again.
            values.put("autofill_hints", String.join(",", fieldType.autofillHints));
            values.put("heuristics", String.join(",", fieldType.heuristics));
            values.put("save_info", fieldType.saveInfo);
            values.put("partition", fieldType.partition);
            db.insertOrThrow("field_type", null, values);
        }
    }

    /**
     * SQLiteOpenHelper calls this only when the stored database has a lower version than the 1
     * given above, so with that value it never runs.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
