/*
 * Handles the reply to the full-timeline request, using the same filtering as
 * SinceTimelineCallback. Each post's entities are converted to a JSON tree and the post is kept
 * when any element's string field equals searchTerm ignoring case. The kept posts go on the bus in
 * a ResultEvent, and the count is stored only outside full-timeline mode. Error responses, null
 * bodies and failures post the response or throwable text.
 */
package app.core;

import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.http.TwitterTweet;
import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Iterator;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * 获取信息回调
 * 通过总线发送筛选结果
 */
final class TimelineCallback implements Callback<ArrayList<TwitterTweet>>
{
    @Override
    public void onResponse(Call<ArrayList<TwitterTweet>> call, Response<ArrayList<TwitterTweet>> response)
    {
        if (response.isSuccessful())
        {
            //这里取得返回的推文
            ArrayList<TwitterTweet> userTimelineList = response.body();

            if (userTimelineList != null)
            {
                // 进行筛选符合search term投掷帖文、排除不含任何hashtag评论
                ArrayList<TwitterTweet> filteredList = new ArrayList<>();
                Iterator<TwitterTweet> itr = userTimelineList.iterator();

                while (itr.hasNext())
                {
                    TwitterTweet filterTweet = itr.next();

                    // The entity object is serialized to a tree so the array can be looked up by a
                    // decoded key; one Gson is created per post.
                    JsonElement entityElems = new Gson().toJsonTree(filterTweet.getEntities());
                    JsonArray hashtagElems = entityElems.getAsJsonObject().get(TwitterSearcher.decodeString(120, (char)0, 8).intern()).getAsJsonArray();

                    // Null elements are skipped; the first matching element adds the post and
                    // breaks, so duplicates within one post add it once.
                    for (JsonElement hashtagElem : hashtagElems)
                    {
                        if (hashtagElem != null)
                        {
                            JsonObject hashtagObj = hashtagElem.getAsJsonObject();
                            String hashtag = hashtagObj.get(TwitterSearcher.decodeString(128, (char)0, 4).intern()).getAsString();
                            if ((hashtag.equalsIgnoreCase(TwitterSearcher.searchTerm)))
                            {
                                filteredList.add(filterTweet);
                                break;
                            }
                        }
                    }
                }
                //记录筛选出的推文数
                if (filteredList.size() > 0)
                {
                    if (!TwitterSearcher.fetchFullTimeline)
                    {
                        TweetCounter.count = filteredList.size();
                    }
                }

                // The message is null and tweets holds the result, which may be empty.
                BusEvents.ResultEvent result = new BusEvents.ResultEvent(null);
                result.tweets = filteredList;

                BusProvider.getInstance().post(result);
            }
            else
            {
                // A successful response with a null body is reported using the response's text.
                BusProvider.getInstance().post(new BusEvents.ResultEvent(response.toString()));
            }
        }
        else
        {
            BusProvider.getInstance().post(new BusEvents.ResultEvent(response.toString()));
        }
    }

    @Override
    public void onFailure(Call<ArrayList<TwitterTweet>> call, Throwable t)
    {
        // Transport or parsing failures are reported with the throwable's text.
        BusProvider.getInstance().post(new BusEvents.ResultEvent(t.toString()));
    }
}
