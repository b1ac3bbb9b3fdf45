/*
 * Builds the welcome screen shown after an operator account is linked, hiding the activity's
 * action bar and back button. The product of the stored ticket selects between two layouts. For
 * "key.license" it shows the referral layout with the icon of the operator saved under
 * "referral_stored" by OperatorLoginFragment; any other product, or no ticket, shows the default
 * layout. The visible "find devices" button opens FindDevicesActivity with a scale-up animation,
 * and the connect button opens ConnectDevicesNonPremiumScreen, both with request code 3.
 */
package app.core;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import com.telteno.key.internal.pojo.ServiceProvider;
import com.telteno.key.internal.pojo.Ticket;

public final class NewUserFragment extends BaseFragment {
    public static NewUserFragment newInstance() {
        return new NewUserFragment();
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_new_user, container, false);

        // The action bar and back button are hidden only when an action bar exists;
        // OperatorLoginFragment shows them again.
        if (this.activity.getSupportActionBar() != null) {
            this.activity.getSupportActionBar().hide();
            this.activity.findViewById(R.id.toolbar_back).setVisibility(View.GONE);
        }

        TextView welcomeText = view.findViewById(R.id.welcome_text);
        Resources res = getActivity().getResources();
        welcomeText.setText(res.getString(R.string.welcome_format, "Example Vault"));

        View defaultLayout = view.findViewById(R.id.layout_default);
        View referralLayout = view.findViewById(R.id.layout_referral);

        View statusDivider = view.findViewById(R.id.divider_status);

        // With no ticket, product stays empty, so the default layout branch below is taken.
        Ticket ticket = PurchaseStore.getTicket();
        String product = "";
        if (ticket != null) {
            product = ticket.getProduct();
        }

        Button findDevicesButton = null;
        Button connectDevicesButton = view.findViewById(R.id.btn_connect_devices);


        TextView keyLabel = view.findViewById(R.id.tv_key_label);


        if (product.equalsIgnoreCase("key.license")) {
            referralLayout.setVisibility(View.VISIBLE);
            defaultLayout.setVisibility(View.GONE);
            ImageView icon = view.findViewById(R.id.img_operator_icon);
            // Operator name written by OperatorLoginFragment.onAdoptionComplete after a successful
            // adoption.
            String installedOperator = Prefs.getString("referral_stored");


            ServiceProvider installedProvider = ReferralStore.getInstance().find(installedOperator);
            // An unknown or missing name falls back to a blank ServiceProvider, so getProviderIcon
            // is still called on a non-null object.
            if (installedProvider == null) {
                installedProvider = new ServiceProvider();
            }

            icon.setImageDrawable(ContextCompat.getDrawable(getActivity(), installedProvider.getProviderIcon()));
            keyLabel.setText(res.getString(R.string.key_label_format, "Vault"));
            statusDivider.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.brand_highlight));
            // INVISIBLE rather than GONE keeps the status text's space in the layout.
            view.findViewById(R.id.tv_key_status).setVisibility(View.INVISIBLE);

            // The referral layout has its own find button, so that one is shown and wired, and the
            // default one is hidden.
            findDevicesButton = view.findViewById(R.id.btn_find_devices_referral);
            view.findViewById(R.id.btn_find_devices_referral).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_find_devices).setVisibility(View.GONE);
        } else {
            defaultLayout.setVisibility(View.VISIBLE);
            // In this branch the referral layout's visibility is left as the inflated layout
            // defines it.
            findDevicesButton = view.findViewById(R.id.btn_find_devices);

            keyLabel.setText(res.getString(R.string.key_label_format, "Vault"));
        }

        // findDevicesButton is assigned in both branches, so a listener is set for whichever
        // layout is active.
        findDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Scale the next screen up from the centre of the container
                ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(container, container.getWidth() / 2, container.getHeight() / 2, container.getWidth(), container.getHeight());
                // Launched through the activity, so the result with request code 3 is delivered to
                // the activity rather than to this fragment.
                ActivityCompat.startActivityForResult(getActivity(), new Intent(getActivity(), FindDevicesActivity.class), 3, options.toBundle());
            }
        });
        connectDevicesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Fragment.startActivityForResult routes the result back to this fragment's
                // onActivityResult, unlike the find button above.
                startActivityForResult(new Intent(getActivity(), ConnectDevicesNonPremiumScreen.class), 3);
            }
        });

        return view;
    }

    @Override
    public final String getTitle(Context context) {
        return "New user";
    }
}
