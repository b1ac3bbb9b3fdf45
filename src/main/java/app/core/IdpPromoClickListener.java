/*
 * Holds a click listener that opens a promotion web page, together with notification helper types:
 * Action, BigTextStyle, Style and NotificationBuilder. On a click the listener first tracks an
 * event, then starts a VIEW intent whose URL carries the days-left count from PromotionHelper.
 * Every text setter shown here cuts its input to the first 5120 characters and keeps null as null.
 * Style and NotificationBuilder point at each other, and setBuilder keeps both links in step.
 */
package app.core;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.drawable.IconCompat;

import java.util.ArrayList;

public final class IdpPromoClickListener implements View.OnClickListener {
    /**
     * Assigned only by the one-argument constructor.
     */
    private PromoContext context;

    @Deprecated
    public IdpPromoClickListener() {
    }

    public IdpPromoClickListener(PromoContext promoContext) {
        this.context = promoContext;
    }

    @Override
    public final void onClick(View view) {
        PromoContext promoContext = this.context;
        PromotionHelper.trackEvent("promotion_to_idp", "promotion_to_idp_promotion_action_website");
        PromotionHelper.getInstance();
        StringBuilder url = new StringBuilder().append("https://campaigns.company.example/key/id-protection?days_left=");
        App.getAppContext();
        promoContext.startActivity(new Intent("android.intent.action.VIEW", Uri.parse(url.append(PromotionHelper.getDaysLeft()).toString())));
    }

    public static final class Action {
        public CharSequence title;
        IconCompat icon;
        @Deprecated
        int iconRes;
        public PendingIntent actionIntent;
        final Bundle extras;
        /**
         * New actions default to requiring authentication and cancelling automatically.
         */
        boolean authenticationRequired = true;
        boolean autoCancel = true;
        private int semanticAction = 0;
        private ReplyInput[] dataOnlyRemoteInputs;
        private ReplyInput[] remoteInputs;
        private boolean mutable = false;

        /**
         * An icon id of 0 means no icon and passes null to the next constructor.
         */
        public Action(int icon, CharSequence title, PendingIntent intent) {
            this(icon == 0 ? null : IconCompat.ˏ("", icon), title, intent);
        }

        private Action(IconCompat icon, CharSequence title, PendingIntent intent) {
            this(icon, title, intent, new Bundle());
        }

        private Action(IconCompat icon, CharSequence title, PendingIntent intent, Bundle extras) {
            int iconType;
            // Type 2 is a resource icon, whose id is kept separately
            if (icon != null && ((iconType = icon.ॱ) == -1 && Build.VERSION.SDK_INT >= 23 ? IconCompat.ˏ((Icon) icon.ˋ) : iconType) == 2) {
                // In every other case iconRes keeps its default of 0.
                this.iconRes = icon.ˋ();
            }
            this.icon = icon;
            // Example: a 6000-character title keeps its first 5120 characters; a shorter title or
            // null is stored as given.
            this.title = title != null && title.length() > 5120 ? title.subSequence(0, 5120) : title;
            this.actionIntent = intent;
            this.extras = extras;
        }
    }

    public static final class BigTextStyle extends Style {
        private CharSequence bigText;

        /**
         * Returns this so calls can be chained.
         */
        public final BigTextStyle setBigText(CharSequence text) {
            this.bigText = text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
            return this;
        }

        @Override
        public final void apply(BuilderCompat builderCompat) {
            // Below API 16 nothing is applied.
            if (Build.VERSION.SDK_INT >= 16) {
                // Attaches a platform BigTextStyle to the builder held by builderCompat, with a
                // null big title and the stored text.
                new Notification.BigTextStyle(builderCompat.getBuilder()).setBigContentTitle(null).bigText(this.bigText);
            }
        }
    }

    public abstract static class Style {
        private NotificationBuilder builder;
        private boolean built = false;

        /**
         * Links this style and the builder in both directions. Trace with style S and builder B
         * whose style is unset: S.builder becomes B, B.style becomes S, and the loop then sees
         * S.builder == B and ends. Passing null clears this style's builder and returns, and
         * passing the builder already set skips the loop entirely.
         */
        public final void setBuilder(NotificationBuilder newBuilder) {
            NotificationBuilder notificationBuilder;
            Style style = this;
            while (style.builder != newBuilder) {
                style.builder = newBuilder;
                if (style.builder == null || (notificationBuilder = style.builder) == null) {
                    return;
                }
                if (notificationBuilder.style != style) {
                    notificationBuilder.style = style;
                    if (notificationBuilder.style != null) {
                        style = notificationBuilder.style;
                        newBuilder = notificationBuilder;
                    } else {
                        return;
                    }
                } else {
                    return;
                }
            }
        }

        /**
         * Does nothing by default; subclasses such as BigTextStyle override it.
         */
        public void apply(BuilderCompat builderCompat) {
        }
    }

    public static final class NotificationBuilder {
        public ArrayList<Action> actions = new ArrayList<>();
        ArrayList<Action> secondaryActions = new ArrayList<>();
        public int color;
        public String channelId;
        CharSequence contentText;
        CharSequence contentTitle;
        public PendingIntent contentIntent;
        public Context context;
        private int defaults = 0;
        boolean showWhen = true;
        boolean showTimestamp;
        Bundle extras;
        public boolean localOnly = false;
        public Notification notification;
        @Deprecated
        public ArrayList<String> people;
        private int priority = 0;
        private int progress = 0;
        private int progressMax = 0;
        public Style style;

        /**
         * The notification starts stamped with the current time, an audio stream type of -1, color
         * 0 and an empty people list.
         */
        private NotificationBuilder(Context context) {
            this.context = context;
            this.channelId = null;
            this.notification = new Notification();
            this.notification.when = System.currentTimeMillis();
            this.notification.audioStreamType = -1;
            this.color = 0;
            this.people = new ArrayList<>();
            this.showTimestamp = true;
        }

        @Deprecated
        public NotificationBuilder(Context context, byte b) {
            this(context);
        }

        public final NotificationBuilder setTicker(CharSequence text) {
            // The ticker is written straight into the platform notification, while title and text
            // are kept in builder fields.
            this.notification.tickerText = text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
            return this;
        }

        public final NotificationBuilder setContentTitle(CharSequence text) {
            this.contentTitle = text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
            return this;
        }

        public final NotificationBuilder setContentText(CharSequence text) {
            this.contentText = text != null && text.length() > 5120 ? text.subSequence(0, 5120) : text;
            return this;
        }
    }
}
