package com.telteno.key.autofill.service.model;

import java.util.List;

/**
 * A field type as read from res/raw/default_field_types.json: the autofill hints that name it, the
 * words that reveal it in a view's id, hint text or html attributes, its SaveInfo type and the
 * partition of the fields saved together.
 */
public class FieldTypeWithHeuristics {

    public String typeName;
    public List<String> autofillHints;
    public List<String> heuristics;
    public int saveInfo;
    public int partition;
}
