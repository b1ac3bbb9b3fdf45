/*
 * Builds the two kinds of fill response from metadata gathered earlier: one puts all known fields
 * behind an authentication intent, the other holds one dataset per vault entry. Both end in
 * addSaveInfo, which adds a SaveInfo over the same autofill ids when the save type is nonzero.
 * Both also take inline suggestion specs from the IME's request when it has one.
 */
package com.telteno.key.autofill.service.data.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.service.autofill.Dataset;
import android.service.autofill.FillRequest;
import android.service.autofill.FillResponse;
import android.service.autofill.InlinePresentation;
import android.service.autofill.SaveInfo;
import android.view.inputmethod.InlineSuggestionsRequest;
import android.widget.inline.InlinePresentationSpec;

import com.telteno.key.R;
import com.telteno.key.autofill.service.RemoteViewsHelper;
import com.telteno.key.autofill.service.data.ClientViewMetadata;
import com.telteno.key.autofill.service.model.DatasetWithFilledAutofillFields;
import com.telteno.key.autofill.service.model.FieldTypeWithHeuristics;

import java.util.HashMap;
import java.util.List;

/** Builds the {@link FillResponse}s of the service; both carry a SaveInfo for the known fields. */
public class ResponseAdapter {

    private final Context mContext;
    private final ClientViewMetadata mClientViewMetadata;
    private final String mPackageName;
    private final DatasetAdapter mDatasetAdapter;

    public ResponseAdapter(Context context, ClientViewMetadata clientViewMetadata, String packageName,
                           DatasetAdapter datasetAdapter) {
        mContext = context;
        mClientViewMetadata = clientViewMetadata;
        mPackageName = packageName;
        mDatasetAdapter = datasetAdapter;
    }

    /**
     * The response that asks the user to open or unlock the app first.
     *
     * @return null when the request has no known field
     */
    public FillResponse buildResponse(FillRequest request, PendingIntent authentication) {
        // setAuthentication rejects an empty id array, so a request with no known field gets no
        // response.
        if (mClientViewMetadata.getAutofillIds().length == 0) return null;
        String text = mContext.getString(R.string.app_name);
        // The authentication response shows a single suggestion, so it uses the first spec.
        InlinePresentationSpec spec = inlineSpec(request, 0);
        // Without a spec, the response carries only the dropdown RemoteViews.
        InlinePresentation inline = spec == null ? null
                : RemoteViewsHelper.inlineViewWithAuth(spec, authentication, mPackageName, text);
        FillResponse.Builder builder = new FillResponse.Builder();
        builder.setAuthentication(mClientViewMetadata.getAutofillIds(), authentication.getIntentSender(),
                RemoteViewsHelper.viewsWithAuth(mPackageName, text), inline);
        return addSaveInfo(builder).build();
    }

    /**
     * The response with one dataset per entry.
     *
     * @return null when no dataset fits the request's fields
     */
    public FillResponse buildResponse(FillRequest request,
                                      HashMap<String, FieldTypeWithHeuristics> fieldTypesByAutofillHint,
                                      List<DatasetWithFilledAutofillFields> datasets) {
        FillResponse.Builder builder = new FillResponse.Builder();
        boolean hasDataset = false;
        // i counts every entry in the list, skipped ones included, so if the first dataset is
        // skipped, spec 0 goes unused and the next dataset takes spec 1.
        for (int i = 0; i < datasets.size(); i++) {
            DatasetWithFilledAutofillFields data = datasets.get(i);
            InlinePresentationSpec spec = inlineSpec(request, i);
            Dataset dataset = mDatasetAdapter.build(fieldTypesByAutofillHint, data,
                    RemoteViewsHelper.viewsWithNoAuth(mPackageName, data.autofillDataset),
                    spec == null ? null : RemoteViewsHelper.inlineViewWithNoAuth(spec, data.autofillDataset, mPackageName));
            // A null dataset means no field of the request is known, and it is left out.
            if (dataset != null) {
                builder.addDataset(dataset);
                hasDataset = true;
            }
        }
        return hasDataset ? addSaveInfo(builder).build() : null;
    }

    private FillResponse.Builder addSaveInfo(FillResponse.Builder builder) {
        // The save type is nonzero only when some known field added its bits, and that field also
        // added its id, so the id array passed here is never empty.
        if (mClientViewMetadata.getSaveType() != 0) {
            builder.setSaveInfo(new SaveInfo.Builder(mClientViewMetadata.getSaveType(),
                    mClientViewMetadata.getAutofillIds()).build());
        }
        return builder;
    }

    /** The IME's spec for the index-th inline suggestion, or null past its maximum or without one. */
    private static InlinePresentationSpec inlineSpec(FillRequest request, int index) {
        InlineSuggestionsRequest inline = request.getInlineSuggestionsRequest();
        // For example, with a maximum of 3 and specs A and B: index 0 gives A, indexes 1 and 2
        // give B because the last spec repeats, and index 3 gives null.
        if (inline == null || index >= inline.getMaxSuggestionCount()) return null;
        List<InlinePresentationSpec> specs = inline.getInlinePresentationSpecs();
        return specs.isEmpty() ? null : specs.get(Math.min(index, specs.size() - 1));
    }
}
