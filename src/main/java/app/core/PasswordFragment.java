package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Shows a password character by character through PasswordCharAdapter. mode 1 lays the
 * characters side by side (inline on a card); mode 0 stacks them one per row.
 */
public class PasswordFragment extends Fragment {

    public int mode;

    public static PasswordFragment newInstance(String password) {
        PasswordFragment fragment = new PasswordFragment();
        Bundle args = new Bundle();
        args.putString("password", password);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext(),
                mode == 1 ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL, false));
        list.setAdapter(new PasswordCharAdapter(getArguments().getString("password")));
        return list;
    }
}
