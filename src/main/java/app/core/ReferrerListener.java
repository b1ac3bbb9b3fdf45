package app.core;

/** Answer of ReferrerClient.startConnection: 0 connected, 1 service unavailable. */
public interface ReferrerListener {

    void onReferrerResult(int responseCode);
}
