package com.telteno.key.autofill.service.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One value of a dataset: the field type it fills ("username", "password") and its text. The save
 * path hands a list of these to the entry screen under "autofilldata".
 */
public class FilledAutofillField implements Parcelable {

    private final String fieldTypeName;
    private final String textValue;

    public FilledAutofillField(String fieldTypeName, String textValue) {
        this.fieldTypeName = fieldTypeName;
        this.textValue = textValue;
    }

    public String getFieldTypeName() {
        return fieldTypeName;
    }

    public String getTextValue() {
        return textValue;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(fieldTypeName);
        dest.writeString(textValue);
    }

    public static final Creator<FilledAutofillField> CREATOR = new Creator<FilledAutofillField>() {
        @Override
        public FilledAutofillField createFromParcel(Parcel in) {
            return new FilledAutofillField(in.readString(), in.readString());
        }

        @Override
        public FilledAutofillField[] newArray(int size) {
            return new FilledAutofillField[size];
        }
    };
}
