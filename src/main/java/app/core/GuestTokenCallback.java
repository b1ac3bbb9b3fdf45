/*
 * Second step of the token chain: receives the guest token response and starts the timeline
 * request that matches the stored progress. With a saved since id and the full-timeline flag off,
 * it requests only the posts after that id and hands the reply to SinceTimelineCallback; otherwise
 * it requests the whole timeline for TimelineCallback. Every failure path posts a ResultEvent
 * carrying the response or error text on the bus.
 */
package app.core;

import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.http.HttpClient;
import com.telteno.key.internal.http.TwitterTokenType;
import com.telteno.key.internal.http.TwitterTweet;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Twitter进行转换令牌
 */
final class GuestTokenCallback implements Callback<TwitterTokenType>
{
    /**
     * Access token from the earlier step, joined after a decoded prefix to form the authorization
     * value for the timeline calls.
     */
    private String accessToken;

    GuestTokenCallback(String accessToken)
    {
        this.accessToken = accessToken;
    }

    @Override
    public void onResponse(Call<TwitterTokenType> call, Response<TwitterTokenType> response)
    {
        if (response.isSuccessful())
        {

            String sinceId = Prefs.getString("alert_since_id");
            TwitterTokenType result = response.body();

            if (result != null)
            {
                // An empty saved id means there is no earlier position, so the full timeline is
                // fetched even when the flag is false.
                if (!sinceId.isEmpty() && !TwitterSearcher.fetchFullTimeline)
                {
                    // When the token is null neither request is made and no event is posted, so
                    // listeners get no result for this run.
                    if (accessToken != null)
                    {
                        // Both requests pass the same count of 60, the shared screen name, a
                        // decoded string and the guest token from this response.
                        Call<ArrayList<TwitterTweet>> sinceIdReq = HttpClient.getTwitterService().getUserTimelineSince(TwitterSearcher.decodeString(105, (char)21850, 7).intern() + accessToken, 60,
                                true, TwitterSearcher.screenName, sinceId, TwitterSearcher.decodeString(112, (char)3882, 8).intern(), result.getGuestToken());

                        sinceIdReq.enqueue(new SinceTimelineCallback());
                    }
                }
                else
                {
                    if (accessToken != null)
                    {
                        Call<ArrayList<TwitterTweet>> timelineRequest = HttpClient.getTwitterService().getUserTimeline(TwitterSearcher.decodeString(105, (char)21850, 7).intern() + accessToken, 60,
                                true, TwitterSearcher.screenName, TwitterSearcher.decodeString(112, (char)3882, 8).intern(), result.getGuestToken());

                        timelineRequest.enqueue(new TimelineCallback());

                    }
                }
            }
            else
            {
                // A successful response with no body is reported like an HTTP error, using the
                // response's text.
                BusProvider.getInstance().post(new BusEvents.ResultEvent(response.toString()));
            }
        }
        else
        {
            BusProvider.getInstance().post(new BusEvents.ResultEvent(response.toString()));
        }
    }

    @Override
    public void onFailure(Call<TwitterTokenType> call, Throwable t)
    {
        // Network or conversion failures are reported with the throwable's text.
        BusProvider.getInstance().post(new BusEvents.ResultEvent(t.toString()));
    }
}
