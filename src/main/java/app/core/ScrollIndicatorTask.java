/*
 * Holds a Runnable and a factory that picks an Interpolator by id. Id 0 gives LinearEasing and 1
 * EaseOutEasing with the given expansion; any other id gives LinearEasing(0).
 */
package app.core;

public final class ScrollIndicatorTask implements Runnable {

    @Override
    public final void run() {
        DialogController.updateScrollIndicators(((DialogController) null).scrollView, null, null);
    }

    public static Interpolator createInterpolator(int id, int expansion) {
        switch (id) {
            case 0:
                return new LinearEasing(expansion);
            case 1:
                return new EaseOutEasing(expansion);
            default:
                return new LinearEasing(0.0f);
        }
    }
}
