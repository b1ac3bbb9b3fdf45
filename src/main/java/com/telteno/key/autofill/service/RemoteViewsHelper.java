package com.telteno.key.autofill.service;

import android.app.PendingIntent;
import android.app.slice.Slice;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlendMode;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.service.autofill.InlinePresentation;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.inline.InlinePresentationSpec;

import androidx.autofill.inline.v1.InlineSuggestionUi;

import com.telteno.key.R;
import com.telteno.key.autofill.service.model.AutofillDataset;

import app.core.App;
import app.core.IconFactory;

/**
 * Helper for operations related to {@link RemoteViews}.
 */
public final class RemoteViewsHelper {

    private RemoteViewsHelper() {

    }

    /**
     * Returns views that asks the user to authenticate.
     *
     * @param packageName application package name
     * @param webDomain text to show in the item
     * @return views with authentication info
     */
    public static RemoteViews viewsWithAuth(String packageName, String webDomain) {
        final RemoteViews presentation = new RemoteViews(packageName,
                R.layout.list_item);
        presentation.setTextViewText(R.id.text, webDomain);
        presentation.setViewVisibility(R.id.overlay, View.VISIBLE);

        return presentation;
    }

    /**
     * Returns inline presentation that asks the user to authenticate.
     *
     * @param presentationSpec {@link InlinePresentationSpec} to inflate the {@link InlinePresentation}
     * @param pendingIntent    action to be fired when the suggestion is selected
     * @return view with authentication info to be rendered by the IME
     */
    public static InlinePresentation inlineViewWithAuth(InlinePresentationSpec presentationSpec,
                                                        PendingIntent pendingIntent, String packageName, String webDomain) {

        final Slice slice = createSlice(presentationSpec,
                /* title= */ packageName,
                /* subtitle= */ webDomain,
                Icon.createWithResource(App.getAppContext(), R.drawable.ic_application),
                /* contentDescription= */ "Autofill",
                pendingIntent);

        return new InlinePresentation(slice, presentationSpec, /* pinned= */ false);
    }

    private static Slice createSlice(InlinePresentationSpec presentationSpec,
                                     CharSequence title, CharSequence subtitle,
                                     Icon icon, CharSequence contentDescription,
                                     PendingIntent action) {

        // Only specs whose style supports inline UI version 1 can render the Slice.
        boolean isPinnablePresentationSpec =
                presentationSpec.getStyle().containsKey("androidx.autofill.inline.ui.version:v1");
        if (!isPinnablePresentationSpec) {
            return null;
        }

        if (action == null) {
            Context context = App.getAppContext();
            Intent mainIntent = new Intent();
            action = PendingIntent.getService(context, 0, mainIntent, PendingIntent.FLAG_ONE_SHOT
                    | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }
        final InlineSuggestionUi.Content.Builder presentationBuilder = InlineSuggestionUi.newContentBuilder(action);
        presentationBuilder.setContentDescription(contentDescription);

        if (!TextUtils.isEmpty(title)) {
            presentationBuilder.setTitle(title);
        }

        if (!TextUtils.isEmpty(subtitle)) {
            presentationBuilder.setSubtitle(subtitle);
        }

        if (icon != null) {
            icon.setTintBlendMode(BlendMode.DST);
            presentationBuilder.setStartIcon(icon);
        }

        // Build the content and take its Slice.
        return presentationBuilder.build().getSlice();
    }

    /**
     * Returns views showing the name of a dataset.
     *
     * @param packageName application package name
     * @param dataset      {@link AutofillDataset} to extract the value from.
     * @return view to be rendered by the Autofill dropdown suggestion UI.
     */
    public static RemoteViews viewsWithNoAuth(String packageName, AutofillDataset dataset) {
        final RemoteViews presentation = new RemoteViews(packageName,
                R.layout.list_item);

        String datasetName = dataset.getDatasetName();
        presentation.setTextViewText(R.id.text, datasetName);

        if (dataset.getId().equalsIgnoreCase("NO_MATCH"))
            return presentation;

        IconFactory iconFactory = new IconFactory(App.getAppContext());
        presentation.setImageViewBitmap(R.id.autofill_icon, drawableToBitmap(
                iconFactory.create(dataset.getDataStyle(), dataset.getDataColor(), dataset.getDatasetName()).drawable));

        return presentation;
    }

    /**
     * Returns inline presentation showing the name of a dataset.
     *
     * @param presentationSpec {@link InlinePresentationSpec} to inflate the {@link InlinePresentation}
     * @param dataset          {@link AutofillDataset} to extract the value from.
     * @return view to be rendered by the IME
     */
    public static InlinePresentation inlineViewWithNoAuth(InlinePresentationSpec presentationSpec,
                                                          AutofillDataset dataset, String packageName) {
        String datasetName = dataset.getDatasetName();
        Slice slice;

        if (dataset.getId().equalsIgnoreCase("NO_MATCH")) {
            slice = createSlice(presentationSpec, packageName, "",
                    Icon.createWithResource(App.getAppContext(), R.drawable.ic_application),
                    /* contentDescription= */ ("Autofill"),
                    null);
        } else {
            IconFactory iconFactory = new IconFactory(App.getAppContext());

            slice = createSlice(presentationSpec, datasetName, "",
                    Icon.createWithBitmap(drawableToBitmap(
                            iconFactory.create(dataset.getDataStyle(), dataset.getDataColor(), dataset.getDatasetName()).drawable)),
                    /* contentDescription= */ ("Autofill"),
                    null);
        }

        return new InlinePresentation(slice, presentationSpec, /* pinned= */ false);
    }

    /**
     * Converts a {@link Drawable} to {@link Bitmap}, at most 192 pixels on each side.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        int width = drawable.getIntrinsicWidth();
        width = width < 192 ? width : 192;
        int height = drawable.getIntrinsicHeight();
        height = height < 192 ? height : 192;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
