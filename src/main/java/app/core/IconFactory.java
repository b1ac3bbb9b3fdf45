/*
 * Builds an entry's icon record and the drawable that paints it. create normalises the style and
 * the colour, derives url, type and letter from the title, and passes the chosen style, parsed
 * colour, letter and screen density to CardDrawable. On each draw, CardDrawable paints the shape
 * in the card colour, then a white stripe for the card styles, then the white letter. It uses one
 * Paint for all of this and restores that Paint's colour at the end.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;

/**
 * Makes the card icon of an entry from its style, colour and title: a card of the style's shape
 * in the colour, with the title's first letter. An unknown style falls back to "card", an unknown
 * colour to the first of COLORS. The icon also carries the url (a title that names a domain,
 * like "example.com", gives "https://example.com") and the entry type (2 for the credit card
 * styles, 1 otherwise).
 */
public final class IconFactory {

    /**
     * Index 0 is the fallback. draw branches only on "round", "square", "credit" and "debit", so
     * "card" gets the default rounded rectangle.
     */
    static final String[] STYLES = {"card", "round", "square", "credit", "debit"};
    /**
     * Index 0 is the fallback when the given colour string does not parse.
     */
    static final String[] COLORS = {"#1565C0", "#C62828", "#2E7D32", "#F9A825", "#6A1B9A", "#37474F", "#EF6C00", "#00838F"};

    /**
     * Scales the 60 by 40 intrinsic size of every drawable this factory makes.
     */
    private final float density;

    public IconFactory(Context context) {
        this.density = context.getResources().getDisplayMetrics().density;
    }

    public Icon create(String style, String color, String title) {
        Icon icon = new Icon();
        // The match is exact and case-sensitive, so "Round" or a null style becomes "card".
        icon.style = java.util.Arrays.asList(STYLES).contains(style) ? style : STYLES[0];
        int argb;
        try {
            argb = Color.parseColor(color);
            icon.color = color;
        } catch (RuntimeException e) {
            argb = Color.parseColor(COLORS[0]);
            icon.color = COLORS[0];
        }
        icon.title = title == null ? "" : title;
        String name = icon.title.trim();
        icon.url = name.matches("[\\w-]+(\\.[\\w-]+)+") ? "https://" + name.toLowerCase() : "";
        icon.type = icon.style.equals("credit") || icon.style.equals("debit") ? 2 : 1;
        // Only the first char of the trimmed title is drawn, upper-cased. An empty or blank title
        // draws no letter.
        icon.drawable = new CardDrawable(icon.style, argb, name.isEmpty() ? "" : name.substring(0, 1).toUpperCase(), density);
        return icon;
    }

    public static final class Icon {
        public String style;
        public String color;
        public String title;
        public String url;
        public int type;
        public Drawable drawable;
    }

    static final class CardDrawable extends Drawable {
        private final String style;
        private final String letter;
        private final float density;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        CardDrawable(String style, int color, String letter, float density) {
            this.style = style;
            this.letter = letter;
            this.density = density;
            paint.setColor(color);
        }

        @Override
        public void draw(Canvas canvas) {
            // The bounds are read on every draw, so the drawable follows whatever setBounds its
            // host applies.
            RectF bounds = new RectF(getBounds());
            // The one Paint is tinted white for the stripe and the letter. The card colour is kept
            // here and restored at the end so the next draw fills the shape correctly.
            int color = paint.getColor();
            if (style.equals("round")) {
                // The circle uses the shorter side and is centred. For example, 60 by 40 bounds
                // give a 40-wide circle centred horizontally.
                float diameter = Math.min(bounds.width(), bounds.height());
                canvas.drawOval(new RectF(bounds.centerX() - diameter / 2, bounds.centerY() - diameter / 2, bounds.centerX() + diameter / 2, bounds.centerY() + diameter / 2), paint);
            } else {
                // The corner radius is an eighth of the height, so 40 px gives 5 px. "square" and
                // "debit" get sharp corners.
                float radius = style.equals("square") || style.equals("debit") ? 0 : bounds.height() / 8;
                canvas.drawRoundRect(bounds, radius, radius, paint);
            }
            paint.setColor(Color.WHITE);
            if (style.equals("credit") || style.equals("debit")) {
                // The stripe runs from a fifth to a third of the height. With 40 px that is from 8
                // px to about 13.3 px below the top.
                canvas.drawRect(bounds.left, bounds.top + bounds.height() / 5, bounds.right, bounds.top + bounds.height() / 3, paint);
            }
            paint.setTextSize(bounds.height() / 2);
            paint.setTextAlign(Paint.Align.CENTER);
            // Text is drawn at its baseline, so the baseline is lowered by a sixth of the height
            // to centre the half-height letter. For example, 40 px gives a text size of 20 and a
            // baseline 6.7 px below centre.
            canvas.drawText(letter, bounds.centerX(), bounds.centerY() + bounds.height() / 6, paint);
            paint.setColor(color);
        }

        @Override
        public int getIntrinsicWidth() {
            // For example, a density of 2 gives 120 px. The cast truncates any fraction.
            return (int) (60 * density);
        }

        @Override
        public int getIntrinsicHeight() {
            return (int) (40 * density);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            paint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            // The rounded corners and the circle leave pixels uncovered, so the result is not
            // opaque.
            return PixelFormat.TRANSLUCENT;
        }
    }
}
