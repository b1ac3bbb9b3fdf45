/*
 * Decides when to show a promotion and supplies data for it, using timestamps stored in Prefs
 * under three keys and the current ticket from PurchaseStore. shouldShowPromotion first needs
 * isOneDayPassedSinceFirstOpen, which also requires a provider outside the protected list. It then
 * needs either no recorded promotion or at least seven whole days since markPromotionShown stored
 * one. The expiry is fixed only while a campaign is active, otherwise unbounded, and trackEvent
 * adds license type and days left to analytics events.
 */
package app.core;

import com.telteno.key.internal.pojo.ServiceProvider;
import com.telteno.key.internal.pojo.Ticket;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class PromotionHelper {
    /**
     * Providers named here make isNotSafeProvider return false, which blocks the promotion.
     */
    private static final List<String> protectedProviders = Arrays.asList("security_z", "tokai_safe");

    private static PromotionHelper instance;

    /**
     * These fields hold the same key strings that the static methods write out literally, so any
     * key change must be made in both places.
     */
    private final String promotionShownKey;
    private final String deviceTimeKey;
    private final String firstOpenKey;

    public PromotionHelper() {
        promotionShownKey = "promotion notification shown";
        deviceTimeKey = "device time";
        firstOpenKey = "first time open";

    }

    public static PromotionHelper getInstance() {
        if (instance == null) {
            instance = new PromotionHelper();
        }

        return instance;
    }


    public static void markPromotionShown() {
        Prefs.putLong("promotion notification shown", System.currentTimeMillis());
    }

    public static Long getFirstOpenTime() {
        return Prefs.getLong("first time open");
    }

    /**
     * Returns true when there is no ticket, when the ticket's voucher matches no referral
     * provider, or when the provider's name is not in protectedProviders.
     */
    public static boolean isNotSafeProvider() {
        Ticket ticket = PurchaseStore.getTicket();
        if (ticket == null) {
            ticket = null;
        }

        if (ticket == null) {
            return true;
        } else {
            String voucherId = ticket.getVoucherId();
            ServiceProvider voucher = ReferralStore.getInstance().find(voucherId);
            if (voucher != null) {
                return !protectedProviders.contains(voucher.getProviderName());
            } else {
                return true;
            }
        }
    }

    public static Long getDeviceTime() {
        return Prefs.getLong("device time");
    }

    public static Long getCurrentTime() {
        return System.currentTimeMillis();
    }

    public static boolean isOneDayPassedSinceFirstOpen() {
        // A negative stored first-open time skips the day check. Otherwise whole days are counted,
        // so 30 hours gives 1 and passes while 20 hours gives 0 and returns false.
        if (Prefs.getLong("first time open") >= 0) {
            Number now = System.currentTimeMillis();

            if (TimeUnit.MILLISECONDS.toDays(now.longValue() - Prefs.getLong("first time open")) < 1.0F) {
                return false;
            }
        }

        return isNotSafeProvider();
    }

    public static boolean shouldShowPromotion() {
        if (!isOneDayPassedSinceFirstOpen())
            return false;

        // A stored -1 is treated as never shown. Otherwise whole days divided by 7 must reach 1:
        // 13 days gives 1 and passes, 6 days gives 0 and fails.
        Number shownAt = Prefs.getLong("promotion notification shown");
        return (shownAt.longValue() == -1 ||
                TimeUnit.MILLISECONDS.toDays(System.currentTimeMillis() - shownAt.longValue()) / 7 >= 1.0F);
    }

    /**
     * While a campaign is active, the fixed end timestamp is parsed as UTC. With no campaign or a
     * parse failure the result is Long.MAX_VALUE, so isWithinValidPeriod then depends only on the
     * device-time check.
     */
    public static Long getExpiryMillis() {
        String date1;
        Long expiryMillis;
        try {
            if (Campaign.getActive() != null) {
                date1 = "31.8.2021 23:59:59";
            } else {
                date1 = null;
            }
            if (date1 != null) {
                DateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                Date parsedDate = format.parse(date1);
                Calendar cal = Calendar.getInstance();
                cal.setTime(parsedDate);
                expiryMillis = cal.getTimeInMillis();
            } else {
                expiryMillis = Long.MAX_VALUE;
            }
        } catch (ParseException e) {
            expiryMillis = Long.MAX_VALUE;
        }

        return expiryMillis;
    }

    public static boolean isWithinValidPeriod() {
        // Also fails when the current clock is earlier than the stored device time.
        return System.currentTimeMillis() < getExpiryMillis() && System.currentTimeMillis() >= Prefs.getLong("device time");
    }

    /**
     * Returns -1000000 when there is no ticket, and 1000000 for a subscription length of "-1";
     * otherwise it returns the ticket's own day count.
     */
    public static int getDaysLeft() {
        Ticket ticket = PurchaseStore.getTicket();
        Ticket licenseTicket;
        if (ticket != null) {
            licenseTicket = ticket;
        } else {
            licenseTicket = null;
        }

        if (licenseTicket == null) {
            return -1000000;
        } else {
            return licenseTicket.getSubscriptionLength().equalsIgnoreCase("-1") ? 1000000 : licenseTicket.getDaysLeft();
        }
    }

    /**
     * Parses the campaign end in the default time zone, not UTC as getExpiryMillis does, and
     * reformats it with the locale's year-month-day pattern. On ParseException the unformatted
     * string is returned.
     */
    public static String getFormattedExpiryDate() {
        String dateString;
        if (Campaign.getActive() != null) {
            dateString = "31.8.2021 23:59:59";
        } else {
            dateString = null;
        }
        try {
            SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
            Date date = format.parse(dateString);
            format = new SimpleDateFormat(android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), "yMd"));
            return format.format(date);
        } catch (ParseException e) {
            return dateString;
        }
    }

    public static void trackEvent(String category, String action) {
        try {
            JSONObject eventProps = new JSONObject();
            eventProps.put("license_type", PurchaseStore.getInstance().licenseType);
            eventProps.put("days_left", getDaysLeft());
            // A JSONException while building the properties is reported to CrashReporter, and the
            // event is not sent.
            Analytics.trackEvent(category, action, eventProps);
        } catch (JSONException e) {
            CrashReporter.report(e);
        }
    }

    public static void trackSimpleEvent(String action) {
        Analytics.trackSimpleEvent(action);
    }
}
