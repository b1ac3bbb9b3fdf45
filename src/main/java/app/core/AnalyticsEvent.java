package app.core;

/** Analytics event payloads. */
public final class AnalyticsEvent {
    /** The app start / tenant event: app name, device key or tenant id, language. */
    public static final class Event {
        public final String app;
        public final String id;
        public final String language;

        public Event(String app, String id, String language) {
            this.app = app;
            this.id = id;
            this.language = language;
        }

        @Override
        public String toString() {
            return "event " + app + " " + id + " " + language;
        }
    }

    /** An install referrer was received. */
    public static final class ReferrerEvent {
        public final String action;
        public final String referrer;

        public ReferrerEvent(String action, String referrer) {
            this.action = action;
            this.referrer = referrer;
        }

        @Override
        public String toString() {
            return "referrer " + action + " " + referrer;
        }
    }
}
