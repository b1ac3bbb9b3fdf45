package app.core;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments. activity is the hosting HomeActivity (null in other hosts; kept after a detach,
 * so a fragment popped off the back stack can still hand over to the next one).
 */
public abstract class BaseFragment extends Fragment {
    protected HomeActivity activity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof HomeActivity) {
            activity = (HomeActivity) context;
        }
    }

    /** Title of the page this fragment shows. */
    public String getTitle(Context context) {
        return "";
    }

    /** Reloads what the fragment lists; fragments without a list have nothing to reload. */
    public void refreshEntries() {
    }
}
