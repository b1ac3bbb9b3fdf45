/*
 * Lays out its children like a frame layout but hands every reveal operation, scrim colour,
 * overlay drawable and the draw pass itself to a RevealDelegate built around this view. drawSuper
 * and isSuperOpaque give access to the inherited draw and opacity, which the overrides of draw and
 * isOpaque hide.
 */
package app.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

public class CircularRevealLayout extends BaseFrameLayout implements RevealWidget {
    /**
     * Created in the field initializer, so the delegate exists before either constructor body
     * runs.
     */
    private final RevealDelegate revealDelegate = new RevealDelegate(this);

    public CircularRevealLayout(Context context) {
        this(context, null);
    }

    public CircularRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final void buildRevealCache() {
        this.revealDelegate.buildRevealCache();
    }

    @Override
    public final void destroyRevealCache() {
        this.revealDelegate.destroyRevealCache();
    }

    @Override
    public void setRevealInfo(RevealWidget.RevealInfo revealInfo) {
        this.revealDelegate.setRevealInfo(revealInfo);
    }

    @Override
    public final RevealWidget.RevealInfo getRevealInfo() {
        return this.revealDelegate.getRevealInfo();
    }

    @Override
    public void setCircularRevealScrimColor(int color) {
        RevealDelegate revealDelegate = this.revealDelegate;
        revealDelegate.paint.setColor(color);
        // Without the invalidate the new scrim colour would only show on the next unrelated
        // redraw.
        revealDelegate.view.invalidate();
    }

    @Override
    public final int getScrimColor() {
        return this.revealDelegate.paint.getColor();
    }

    @Override
    public void setCircularRevealOverlayDrawable(Drawable drawable) {
        RevealDelegate revealDelegate = this.revealDelegate;
        revealDelegate.overlayDrawable = drawable;
        // Same pattern as the scrim colour: store on the delegate, then invalidate so the overlay
        // is drawn.
        revealDelegate.view.invalidate();
    }

    @Override
    public void draw(Canvas canvas) {
        this.revealDelegate.draw(canvas);
    }

    @Override
    public final void drawSuper(Canvas canvas) {
        // Calls the inherited draw directly; calling draw here would route back into the delegate.
        super.draw(canvas);
    }

    @Override
    public boolean isOpaque() {
        RevealDelegate revealDelegate = this.revealDelegate;
        // A view in the middle of a reveal is never reported as opaque, even when the underlying
        // layout is.
        return revealDelegate.widget.isSuperOpaque() && !revealDelegate.isRevealing();
    }

    @Override
    public final boolean isSuperOpaque() {
        return super.isOpaque();
    }
}
