/*
 * Reads every row of the field_type table and rebuilds each FieldTypeWithHeuristics, splitting the
 * comma-joined hint and heuristic columns back into lists.
 */
package com.telteno.key.autofill.service.data.source.local.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.telteno.key.autofill.service.model.FieldTypeWithHeuristics;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Reads the autofill database. Call it off the main thread. */
public class AutofillDao {

    private final SQLiteOpenHelper mDatabase;

    /**
     * The constructor is package-private; the database creates its single dao.
     */
    AutofillDao(SQLiteOpenHelper database) {
        mDatabase = database;
    }

    /** All field types, in the order of the shipped defaults. */
    public List<FieldTypeWithHeuristics> getFieldTypes() {
        List<FieldTypeWithHeuristics> fieldTypes = new ArrayList<>();
        // getReadableDatabase may create the file and run the database's onCreate. Ordering by
        // rowid follows insertion order, which onCreate takes from the JSON.
        try (Cursor cursor = mDatabase.getReadableDatabase().rawQuery(
                "SELECT type_name, autofill_hints, heuristics, save_info, partition FROM field_type"
                        + " ORDER BY rowid", null)) {
            while (cursor.moveToNext()) {
                FieldTypeWithHeuristics fieldType = new FieldTypeWithHeuristics();
                fieldType.typeName = cursor.getString(0);
                // Lists are stored joined with ",", so a hint or heuristic must not contain a
                // comma.
                fieldType.autofillHints = Arrays.asList(cursor.getString(1).split(","));
                fieldType.heuristics = Arrays.asList(cursor.getString(2).split(","));
                fieldType.saveInfo = cursor.getInt(3);
                fieldType.partition = cursor.getInt(4);
                fieldTypes.add(fieldType);
            }
        }
        return fieldTypes;
    }
}
