/*
 * Turns the values a user typed into a save request's fields into datasets. The parser walks every
 * view node, and each node with a known field type and non-empty text is added to the dataset of
 * that type's partition. A dataset is created when its partition is first met, with a random UUID
 * and the client package, and the datasets are returned in that first-seen order.
 */
package com.telteno.key.autofill.service.data;

import android.view.autofill.AutofillValue;

import com.telteno.key.autofill.service.ClientParser;
import com.telteno.key.autofill.service.model.AutofillDataset;
import com.telteno.key.autofill.service.model.DatasetWithFilledAutofillFields;
import com.telteno.key.autofill.service.model.FieldTypeWithHeuristics;
import com.telteno.key.autofill.service.model.FilledAutofillField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Reads the typed values of a save request, one dataset per partition of field types. */
public class ClientAutofillDataBuilder implements AutofillDataBuilder {

    private final HashMap<String, FieldTypeWithHeuristics> mFieldTypesByAutofillHint;
    private final String mClientPackage;
    private final ClientParser mClientParser;

    public ClientAutofillDataBuilder(HashMap<String, FieldTypeWithHeuristics> fieldTypesByAutofillHint,
                                     String packageName, String clientPackage, ClientParser parser) {
        mFieldTypesByAutofillHint = fieldTypesByAutofillHint;
        mClientPackage = clientPackage;
        mClientParser = parser;
    }

    @Override
    public List<DatasetWithFilledAutofillFields> buildDatasetsByPartition() {
        // Keyed by partition; insertion order keeps the output in traversal order.
        Map<Integer, DatasetWithFilledAutofillFields> byPartition = new LinkedHashMap<>();
        mClientParser.parse(mFieldTypesByAutofillHint, (node, hint, fieldType) -> {
            AutofillValue value = node.getAutofillValue();
            // Nodes with no field type, values that are not text (toggles, lists, dates) and empty
            // text are skipped.
            if (fieldType == null || value == null || !value.isText()
                    || value.getTextValue().length() == 0) return;
            DatasetWithFilledAutofillFields dataset = byPartition.get(fieldType.partition);
            if (dataset == null) {
                dataset = new DatasetWithFilledAutofillFields(new AutofillDataset(
                        UUID.randomUUID().toString(), mClientPackage, null, null));
                byPartition.put(fieldType.partition, dataset);
            }
            // Only the first value per type name in a partition is kept: if two password fields
            // are filled, the one met first in the traversal wins.
            if (dataset.getField(fieldType.typeName) == null) {
                dataset.filledAutofillFields.add(new FilledAutofillField(fieldType.typeName,
                        value.getTextValue().toString()));
            }
        });
        return new ArrayList<>(byPartition.values());
    }
}
