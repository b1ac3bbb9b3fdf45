package com.telteno.key.autofill.service.model;

import java.util.ArrayList;

/** A dataset with its values. */
public class DatasetWithFilledAutofillFields {

    public AutofillDataset autofillDataset;
    public ArrayList<FilledAutofillField> filledAutofillFields = new ArrayList<>();

    public DatasetWithFilledAutofillFields(AutofillDataset autofillDataset) {
        this.autofillDataset = autofillDataset;
    }

    /** The value for a field type, or null. */
    public FilledAutofillField getField(String fieldTypeName) {
        for (FilledAutofillField field : filledAutofillFields) {
            if (field.getFieldTypeName().equals(fieldTypeName)) return field;
        }
        return null;
    }
}
