package com.telteno.key.autofill.service.data;

import com.telteno.key.autofill.service.model.DatasetWithFilledAutofillFields;

import java.util.List;

/** Builds datasets from the values a user typed into a client's fields. */
public interface AutofillDataBuilder {

    List<DatasetWithFilledAutofillFields> buildDatasetsByPartition();
}
