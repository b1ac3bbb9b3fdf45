package app.core;

import com.telteno.key.internal.pojo.Ticket;

import java.util.ArrayList;

/** The licence tickets kept in the open vault; the best one is the one that lasts longest. */
public final class PurchaseStore {
    private static final PurchaseStore instance = new PurchaseStore();
    /** "free" without a ticket, else the best ticket's product. */
    public String licenseType = "free";

    public static PurchaseStore getInstance() {
        Ticket best = getBestTicket();
        instance.licenseType = best == null ? "free" : best.getProduct();
        return instance;
    }

    public static ArrayList<Ticket> getTickets() {
        VaultSync vault = AccountManager.getInstance().vault;
        return vault == null || vault.tickets == null ? new ArrayList<Ticket>() : vault.tickets;
    }

    /** The unlimited ticket ("-1"), else the one with most days left; null without tickets. */
    public static Ticket getBestTicket() {
        Ticket best = null;
        for (Ticket t : getTickets()) {
            if (best == null || rank(t) > rank(best)) {
                best = t;
            }
        }
        return best;
    }

    public static Ticket getTicket() {
        return getBestTicket();
    }

    private static long rank(Ticket t) {
        return "-1".equals(t.getSubscriptionLength()) ? Long.MAX_VALUE : t.getDaysLeft();
    }
}
