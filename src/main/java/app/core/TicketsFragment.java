/*
 * Inflates the tickets layout and fills one TextView with a line per ticket from PurchaseStore
 * (product, voucher id and days left in parentheses), or with the empty-state string when there
 * are none.
 */
package app.core;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telteno.key.internal.pojo.Ticket;

/**
 * The main screen's third tab: the vault's tickets (licences and vouchers), one line each.
 */
public class TicketsFragment extends BaseFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tickets, container, false);
        StringBuilder text = new StringBuilder();
        for (Ticket ticket : PurchaseStore.getTickets()) {
            // The newline goes only between lines, so there is no trailing break; product A,
            // voucher V1 with 5 days left gives "A  V1  (5)".
            if (text.length() > 0) text.append('\n');
            text.append(ticket.getProduct()).append("  ").append(ticket.getVoucherId())
                    .append("  (").append(ticket.getDaysLeft()).append(")");
        }
        ((TextView) view.findViewById(R.id.tickets_text))
                .setText(text.length() > 0 ? text.toString() : getString(R.string.tickets_empty));
        return view;
    }
}
