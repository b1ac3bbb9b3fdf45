/*
 * Walks a request's views once through the client parser and gathers what later responses need:
 * the distinct hints of the known fields, the autofill id of every known field, the OR of their
 * save types and the web domain.
 */
package com.telteno.key.autofill.service.data;

import android.view.autofill.AutofillId;

import com.telteno.key.autofill.service.ClientParser;
import com.telteno.key.autofill.service.model.FieldTypeWithHeuristics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Collects a {@link ClientViewMetadata} from a request's views. */
public class ClientViewMetadataBuilder {

    private final ClientParser mClientParser;
    private final HashMap<String, FieldTypeWithHeuristics> mFieldTypesByAutofillHint;

    public ClientViewMetadataBuilder(ClientParser parser,
                                     HashMap<String, FieldTypeWithHeuristics> fieldTypesByAutofillHint) {
        mClientParser = parser;
        mFieldTypesByAutofillHint = fieldTypesByAutofillHint;
    }

    public ClientViewMetadata buildClientViewMetadata() {
        List<String> allHints = new ArrayList<>();
        List<AutofillId> autofillIds = new ArrayList<>();
        // Single-element arrays let the lambda below change these values, since captured locals
        // must be effectively final.
        int[] saveType = {0};
        String[] domains = {"", null};
        mClientParser.parse(mFieldTypesByAutofillHint, (node, hint, fieldType) -> {
            String domain = node.getWebDomain();
            if (domain != null && !domain.isEmpty()) {
                // The first non-empty domain is kept, and a different one lands in the second slot
                // so that getWebDomain throws; the comparison ignores case, so "a.com" then
                // "A.COM" still counts as one domain.
                if (domains[0].isEmpty()) domains[0] = domain;
                else if (!domains[0].equalsIgnoreCase(domain)) domains[1] = domain;
            }
            // Domains are checked before this return, so views of unknown type still count toward
            // them.
            if (fieldType == null) return;
            if (!allHints.contains(hint)) allHints.add(hint);
            autofillIds.add(node.getAutofillId());
            // For example, save types 1 and 8 give 9; each bit added here comes with an id, so a
            // nonzero type always has ids.
            saveType[0] |= fieldType.saveInfo;
        });
        return new ClientViewMetadata(allHints, autofillIds.toArray(new AutofillId[0]),
                saveType[0], domains[0], domains[1]);
    }
}
