package app.core;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.ActivityOptionsCompat;

/** Activity start options over androidx ActivityOptionsCompat (also named ActivityOptionsFactory). */
public final class TransitionOptions {
    private final ActivityOptionsCompat options;

    private TransitionOptions(ActivityOptionsCompat options) {
        this.options = options;
    }

    /** A shared-element transition of the view under the given transition name. */
    public static TransitionOptions makeOptions(Activity activity, View sharedElement, String sharedElementName) {
        return new TransitionOptions(ActivityOptionsCompat.makeSceneTransitionAnimation(activity, sharedElement, sharedElementName));
    }

    public static TransitionOptions makeScene(Activity activity, View sharedElement, String sharedElementName) {
        return makeOptions(activity, sharedElement, sharedElementName);
    }

    public static TransitionOptions create(Activity activity, View sharedElement, String sharedElementName) {
        return makeOptions(activity, sharedElement, sharedElementName);
    }

    public static TransitionOptions makeScaleUpAnimation(View source, int startX, int startY, int width, int height) {
        return new TransitionOptions(ActivityOptionsCompat.makeScaleUpAnimation(source, startX, startY, width, height));
    }

    /** The activity's own transitions, no shared elements. */
    public static TransitionOptions defaults(Activity activity) {
        return new TransitionOptions(ActivityOptionsCompat.makeSceneTransitionAnimation(activity));
    }

    public Bundle toBundle() {
        return options.toBundle();
    }
}
