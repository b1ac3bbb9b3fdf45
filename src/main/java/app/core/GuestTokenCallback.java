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
    private String screenName;

    GuestTokenCallback(String screenName)
    {
        this.screenName = screenName;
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
                if (!sinceId.isEmpty() && !TwitterSearcher.countResults)
                {
                    if (screenName != null)
                    {
                        Call<ArrayList<TwitterTweet>> sinceIdReq = HttpClient.getTwitterService().getUserTimelineSince(TwitterSearcher.decodeString(105, (char)21850, 7).intern() + screenName, 60,
                                true, TwitterSearcher.appName, sinceId, TwitterSearcher.decodeString(112, (char)3882, 8).intern(), result.getGuestToken());

                        sinceIdReq.enqueue(new SinceTimelineCallback());
                    }
                }
                else
                {
                    if (screenName != null)
                    {
                        Call<ArrayList<TwitterTweet>> timelineRequest = HttpClient.getTwitterService().getUserTimeline(TwitterSearcher.decodeString(105, (char)21850, 7).intern() + screenName, 60,
                                true, TwitterSearcher.appName, TwitterSearcher.decodeString(112, (char)3882, 8).intern(), result.getGuestToken());

                        timelineRequest.enqueue(new TimelineCallback());

                    }
                }
            }
            else
            {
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
        BusEvents.ResultEvent event = new BusEvents.ResultEvent(t.toString());
        BusProvider.getInstance().post(event);
    }
}
