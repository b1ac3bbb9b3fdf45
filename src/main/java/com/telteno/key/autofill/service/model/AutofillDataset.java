package com.telteno.key.autofill.service.model;

/** One suggestion: a vault entry (or the "no match" line) with what its list item shows. */
public class AutofillDataset {

    private final String id;
    private final String datasetName;
    private final String dataStyle;
    private final String dataColor;

    public AutofillDataset(String id, String datasetName, String dataStyle, String dataColor) {
        this.id = id;
        this.datasetName = datasetName;
        this.dataStyle = dataStyle;
        this.dataColor = dataColor;
    }

    public String getId() {
        return id;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public String getDataStyle() {
        return dataStyle;
    }

    public String getDataColor() {
        return dataColor;
    }
}
