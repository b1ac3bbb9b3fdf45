/*
 * Sends JSON state to an upstream endpoint through a Session, running all session work on one
 * single-thread executor so tasks run in the order they were submitted. connect builds the
 * endpoint URL and queues the session open, uploadJson queues a copy of a JSON object, and
 * onJsonReceived merges incoming JSON into one accumulated object and sends a snapshot. The
 * Initializer creates the network monitor and session from the client's context and config; the
 * connect and upload tasks read the session field only when they run.
 */
package app.core;

import android.content.Context;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.SSLSocketFactory;

import org.json.JSONException;
import org.json.JSONObject;

final class UpstreamClient implements JsonListener {
    final AnalyticsEvent.Event eventBuilder = new AnalyticsEvent.Event();
    NetworkMonitor networkMonitor = null;
    Session session = null;
    boolean connected = false;
    Context context = null;
    Config config = null;

    private final JSONObject accumulatedJson = new JSONObject();
    final ExecutorService executor = Executors.newSingleThreadExecutor();
    private final RequestQueue requestQueue = new RequestQueue();
    private boolean initialized = false;

    public UpstreamClient() {
    }

    /**
     * Returns false for null or a malformed URL, and true once the open is queued, not once it
     * succeeds.
     */
    public final boolean connect(final String upstreamUrl) {
        URL url;
        if (upstreamUrl != null) {
            try {
                // The path is appended with exactly one slash either way, so a base ending in
                // "/api" or in "/api/" becomes ".../api/upstream/v2".
                if (upstreamUrl.endsWith("/")) {
                    url = new URL(upstreamUrl + "upstream/v2");
                } else {
                    url = new URL(upstreamUrl + "/upstream/v2");
                }
            } catch (MalformedURLException e) {
                Log.getStackTraceString(e);
                return false;
            }
            final URL target = url;
            executor.submit(new Callable<Object>() {
                // Stays null, so open receives a null socket factory.
                private SSLSocketFactory socketFactory = null;

                @Override
                public Object call() throws Exception {
                    session.open(target, socketFactory);
                    return null;
                }
            });
            return true;
        }
        return false;
    }

    public final void uploadJson(final JSONObject json) {
        try {
            // The string round trip yields an independent copy, so later changes by the caller do
            // not affect the queued upload; a null json throws here.
            final JSONObject copy = new JSONObject(json.toString());
            executor.submit(new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    session.upload(copy);
                    return null;
                }
            });
        } catch (JSONException e) {
            Log.getStackTraceString(e);
        }
    }

    // JsonListener.
    @Override
    public final void onJsonReceived(JSONObject event) throws JSONException {
        // When the merge reports false, nothing is sent to the session.
        if (!JsonSupport.ResultTask.mergeInto(event, accumulatedJson, true)) {
            return;
        }
        if (session != null) {
            // A copy of the whole accumulated object is sent, not just the new event.
            session.update(new JSONObject(accumulatedJson.toString()));
        }
    }

    /**
     * Meant to run as a task that builds the monitor and session before others need them.
     */
    final class Initializer implements Callable<Object> {
        final UpstreamClient owner;

        public Initializer(UpstreamClient owner) {
            this.owner = owner;
        }

        @Override
        public Object call() throws Exception {
            owner.networkMonitor = new NetworkMonitor(UpstreamClient.this.context);
            owner.session = new Session(UpstreamClient.this.config, "0.0.0-SNAPSHOT", owner.networkMonitor);
            NetworkMonitor monitor =UpstreamClient.this.networkMonitor;
            NetworkMonitor.NetworkListener networkListener  = new NetworkMonitor.NetworkListener() {
                @Override
                public void onNetworkChanged(boolean online, String connection, String carrier) {
                    try {
                        // Builds {"network":{"carrier":...,"connection":...}}; the online flag is
                        // not included.
                        final JSONObject event = new JSONObject();
                        final JSONObject networkInfo = new JSONObject();
                        networkInfo.put("carrier", carrier);
                        networkInfo.put("connection", connection);
                        event.put("network", networkInfo);
                        // The merge runs on the client's executor, so it is ordered with connect
                        // and upload tasks.
                        UpstreamClient.this.executor.submit(new Callable<Object>() {
                            @Override
                            public Object call() throws Exception {
                                owner.onJsonReceived(event);
                                return null;
                            }
                        });
                    } catch (JSONException e) {
                        Log.getStackTraceString(e);
                    }
                }
            };
            // Registered after the session exists, so events it queues find a session to update.
            monitor.listeners.add(networkListener);
            return null;
        }
    }
}
