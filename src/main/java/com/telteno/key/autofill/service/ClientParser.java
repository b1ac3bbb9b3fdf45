package com.telteno.key.autofill.service;

import android.app.assist.AssistStructure;
import android.app.assist.AssistStructure.ViewNode;
import android.text.InputType;
import android.util.Pair;
import android.view.View;
import android.view.ViewStructure;

import com.telteno.key.autofill.service.model.FieldTypeWithHeuristics;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Walks the view nodes of a request's structures and names the field type of each field. */
public final class ClientParser {

    /** Gets every node; hint and fieldType are null for a node that is no known field. */
    public interface NodeProcessor {
        void processNode(ViewNode node, String hint, FieldTypeWithHeuristics fieldType);
    }

    private final List<AssistStructure> mStructures;

    public ClientParser(List<AssistStructure> structures) {
        mStructures = structures;
    }

    public void parse(Map<String, FieldTypeWithHeuristics> fieldTypesByHint, NodeProcessor processor) {
        for (AssistStructure structure : mStructures) {
            for (int i = 0; i < structure.getWindowNodeCount(); i++) {
                traverse(structure.getWindowNodeAt(i).getRootViewNode(), fieldTypesByHint, processor);
            }
        }
    }

    private void traverse(ViewNode node, Map<String, FieldTypeWithHeuristics> fieldTypesByHint,
                          NodeProcessor processor) {
        String hint = getHint(node, fieldTypesByHint);
        processor.processNode(node, hint, hint == null ? null : fieldTypesByHint.get(hint));
        for (int i = 0; i < node.getChildCount(); i++) {
            traverse(node.getChildAt(i), fieldTypesByHint, processor);
        }
    }

    /**
     * The node's own autofill hint when it names a known field type; else, for a text field, the
     * first hint of the first type whose heuristic words appear in its id, hint text or html
     * attributes (a password input type counts as the word "password").
     */
    private static String getHint(ViewNode node, Map<String, FieldTypeWithHeuristics> fieldTypesByHint) {
        if (node.getAutofillId() == null) return null;
        String[] hints = node.getAutofillHints();
        if (hints != null) {
            for (String hint : hints) {
                if (hint != null && fieldTypesByHint.containsKey(hint.toLowerCase(Locale.ROOT)))
                    return hint.toLowerCase(Locale.ROOT);
            }
        }
        if (node.getAutofillType() != View.AUTOFILL_TYPE_TEXT) return null;
        String text;
        int inputType = node.getInputType();
        int variation = inputType & InputType.TYPE_MASK_VARIATION;
        if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                && (variation == InputType.TYPE_TEXT_VARIATION_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD
                || variation == InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)) {
            text = "password";
        } else {
            StringBuilder words = new StringBuilder().append(node.getIdEntry()).append(' ').append(node.getHint());
            ViewStructure.HtmlInfo html = node.getHtmlInfo();
            if (html != null && html.getAttributes() != null) {
                for (Pair<String, String> attribute : html.getAttributes()) words.append(' ').append(attribute.second);
            }
            text = words.toString().toLowerCase(Locale.ROOT);
        }
        for (FieldTypeWithHeuristics fieldType : fieldTypesByHint.values()) {
            if (fieldType.heuristics == null) continue;
            for (String word : fieldType.heuristics) {
                if (text.contains(word)) return fieldType.autofillHints.get(0);
            }
        }
        return null;
    }
}
