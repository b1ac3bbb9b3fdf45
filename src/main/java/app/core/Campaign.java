package app.core;

/** The promotion campaign running now, if any; PromotionHelper reads its end date. None is set by default. */
public final class Campaign {
    static Campaign active;

    public static Campaign getActive() {
        return active;
    }
}
