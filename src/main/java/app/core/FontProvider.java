/*
 * Builds Typefaces with the platform Font and FontFamily builders available from API 29. Two of
 * the overrides throw outright, so on this path callers must go through the file-descriptor,
 * resource-family or resource-id methods. The descriptor and family methods follow one pattern:
 * each font entry becomes a Font, the first one starts a FontFamily.Builder and later ones are
 * added to it, entries that fail with IOException are skipped, and null comes back when no entry
 * succeeded. The requested style bits then set the style the Typeface is built with.
 */
package app.core;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.io.InputStream;

/**
 * Font loading for API 29 and later.
 */
public final class FontProvider extends TypefaceCompatBase {

    @Override
    protected final FontQuery.FontInfo createFromFontInfo(final FontQuery.FontInfo[] fonts, final int style) {

        // Throws on every call, so this older code path can never run here.
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    protected final Typeface createFromInputStream(final Context context, final InputStream inputStream) {

        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    public final Typeface createFromFileDescriptors(final Context context, final FontQuery.FontInfo[] fonts, final int style) {

        final ContentResolver resolver = context.getContentResolver();
        FontFamily.Builder builder = null;
        Font font = null;

        for (final FontQuery.FontInfo fontInfo : fonts) {

            try {

                // try-with-resources closes each descriptor once its Font is built; a null
                // descriptor skips that entry.
                try (ParcelFileDescriptor fd = resolver.openFileDescriptor(fontInfo.uri, "r", null)) {

                    if (fd == null) {

                        continue;
                    }

                    // Weight, slant and collection index come from the query result for each file.
                    font = new Font.Builder(fd)
                            .setWeight(fontInfo.weight)
                            .setSlant(fontInfo.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(fontInfo.ttcIndex).build();

                    // FontFamily.Builder takes its first font in the constructor, so the builder
                    // is created lazily from whichever entry loads first.
                    if (builder == null) {

                        builder = new FontFamily.Builder(font);

                    } else {

                        builder.addFont(font);
                    }
                }

            } catch (IOException e) {

                continue;
            }
        }

        if (builder == null) {

            return null;
        }

        // Example: a style of Typeface.BOLD | Typeface.ITALIC gives a bold weight and italic
        // slant, while 0 gives normal weight and upright slant.
        final FontStyle fontStyle = new FontStyle(
                ((style & Typeface.BOLD) != 0) ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                ((style & Typeface.ITALIC) != 0) ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);

        return new Typeface.CustomFallbackBuilder(builder.build())
                .setStyle(fontStyle).build();
    }

    @Override
    public final Typeface createFromResources(final Context context, final BinderRegistry.Family family, final Resources resources, final int style) {

        FontFamily.Builder builder = null;
        Font font = null;

        for (final BinderRegistry.FontFile file : family.fonts) {

            try {
                // Built from a resource id; unlike the descriptor path, variation settings are
                // applied as well.
                font = new Font.Builder(resources, file.resourceId)
                        .setWeight(file.weight)
                        .setSlant(file.italic ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT)
                        .setTtcIndex(file.ttcIndex)
                        .setFontVariationSettings(file.variationSettings)
                        .build();

                if (builder == null) {

                    builder = new FontFamily.Builder(font);

                } else {

                    builder.addFont(font);
                }

            } catch (IOException e) {
                continue;
            }
        }

        if (builder == null) {

            return null;
        }

        final FontStyle fontStyle = new FontStyle(
                ((style & Typeface.BOLD) != 0) ? FontStyle.FONT_WEIGHT_BOLD : FontStyle.FONT_WEIGHT_NORMAL,
                ((style & Typeface.ITALIC) != 0) ? FontStyle.FONT_SLANT_ITALIC : FontStyle.FONT_SLANT_UPRIGHT);

        return new Typeface.CustomFallbackBuilder(builder.build())
                .setStyle(fontStyle).build();
    }

    @Override
    public final Typeface createFromResourceId(final Context context, final Resources resources, final int id, final String filePath, final int style) {

        final Font font;
        final FontFamily family;

        try {

            // A single font forms the family, and the Typeface style is read back from that font.
            font = new Font.Builder(resources, id).build();
            family = new FontFamily.Builder(font).build();

        } catch (IOException e) {

            return null;
        }

        return new Typeface.CustomFallbackBuilder(family)
                .setStyle(font.getStyle()).build();
    }
}
