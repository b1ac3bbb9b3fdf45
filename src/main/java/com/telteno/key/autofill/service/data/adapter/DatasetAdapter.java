package com.telteno.key.autofill.service.data.adapter;

import android.service.autofill.Dataset;
import android.service.autofill.InlinePresentation;
import android.view.autofill.AutofillValue;
import android.widget.RemoteViews;

import com.telteno.key.autofill.service.ClientParser;
import com.telteno.key.autofill.service.model.DatasetWithFilledAutofillFields;
import com.telteno.key.autofill.service.model.FieldTypeWithHeuristics;
import com.telteno.key.autofill.service.model.FilledAutofillField;

import java.util.HashMap;

/** Turns a dataset's values into a {@link Dataset} for the request's fields. */
public class DatasetAdapter {

    private final ClientParser mClientParser;

    public DatasetAdapter(ClientParser clientParser) {
        mClientParser = clientParser;
    }

    /**
     * Every known field of the request gets the dataset's value of its field type; a field without
     * one (all fields of the "no match" dataset) is part of the dataset with no value.
     *
     * @return the dataset, or null when the request has no known field
     */
    public Dataset build(HashMap<String, FieldTypeWithHeuristics> fieldTypesByAutofillHint,
                         DatasetWithFilledAutofillFields datasetWithFilledAutofillFields,
                         RemoteViews presentation, InlinePresentation inlinePresentation) {
        Dataset.Builder builder = new Dataset.Builder(presentation);
        if (inlinePresentation != null) builder.setInlinePresentation(inlinePresentation);
        boolean[] hasField = {false};
        mClientParser.parse(fieldTypesByAutofillHint, (node, hint, fieldType) -> {
            if (fieldType == null) return;
            FilledAutofillField field = datasetWithFilledAutofillFields.getField(fieldType.typeName);
            builder.setValue(node.getAutofillId(), field == null ? null : AutofillValue.forText(field.getTextValue()));
            hasField[0] = true;
        });
        return hasField[0] ? builder.build() : null;
    }
}
