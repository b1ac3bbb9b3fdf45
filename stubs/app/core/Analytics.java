/*
 * In this stub, init ignores its context and the endpoint given to setUrl is never read. Each
 * track method formats one text line, which keep adds to events only while enabled is set, so
 * tests compare exact strings.
 */
package app.core;

import android.content.Context;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * STAND-IN for the analytics service: keeps what the app sends (in events, only while enabled,
 * one line per event) and sends nothing anywhere.
 */
public final class Analytics {
    public enum Status { COMPLETED, FAILED }

    public static final List<String> events = new ArrayList<>();
    private static boolean enabled;
    private static String url;

    public static void init(Context context) {
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static void setUrl(String endpoint) {
        url = endpoint;
    }

    private static synchronized void keep(String line) {
        if (enabled) {
            events.add(line);
        }
    }

    public static void track(Object event) {
        keep(String.valueOf(event));
    }

    /** An event with its properties and error, if any. */
    public static void track(String name, JSONObject props, ErrorReport error, boolean once) {
        keep(name + (props == null ? "" : " " + props) + (error == null ? "" : " " + error));
    }

    public static void trackStartView() {
        keep("start");
    }

    public static void trackScreen(String screen, JSONObject props) {
        keep("screen " + screen + " " + props);
    }

    public static void trackAction(String screen, String action, JSONObject props) {
        keep("action " + screen + " " + action + " " + props);
    }

    public static void trackEvent(String category, String action, JSONObject props) {
        keep(category + " " + action + " " + props);
    }

    public static void trackSimpleEvent(String action) {
        keep(action);
    }

    public static void trackStatus(Status status) {
        keep("status " + status);
    }

    public static void reportError(Status status, ErrorReport error) {
        keep("status " + status + " " + error);
    }
}
