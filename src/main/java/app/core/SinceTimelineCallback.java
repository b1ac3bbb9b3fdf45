/*
 * Handles the reply to the since-id request. It keeps only the posts whose entity data holds an
 * entry matching the search term, records how many matched and posts them on the bus. Entities are
 * turned into a Gson JSON tree so the array can be read by key without a typed model. Error
 * responses, empty bodies and failures are each posted as a ResultEvent with their text instead.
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
 * 获取信息回调（SinceId）
 * 通过总线发送筛选结果
 */
final class SinceTimelineCallback implements Callback<ArrayList<TwitterTweet>>
{

    @Override
    public void onResponse(Call<ArrayList<TwitterTweet>> call, Response<ArrayList<TwitterTweet>> response)
    {
        if (response.isSuccessful())
        {
            //取得返回所有数据
            ArrayList<TwitterTweet> sinceList = response.body();

            if (sinceList != null)
            {
                // Keep only tweets tagged with the search term
                //只保留带有搜索 hashtag 的推文
                ArrayList<TwitterTweet> filteredList = new ArrayList<>();
                Iterator<TwitterTweet> itr = sinceList.iterator();

                while (itr.hasNext())
                {
                    TwitterTweet tweet = itr.next();

                    // A new Gson instance is built for every post in the list.
                    JsonElement entityElems = new Gson().toJsonTree(tweet.getEntities());
                    JsonArray hashtagElems = entityElems.getAsJsonObject().get(TwitterSearcher.decodeString(120, (char)0, 8).intern()).getAsJsonArray();

                    // Each element is read as an object whose string field is compared
                    // case-insensitively with searchTerm; the break after the first match adds a
                    // post at most once even if several elements match.
                    for (JsonElement hashtagElem : hashtagElems)
                    {
                        if (hashtagElem != null)
                        {

                            JsonObject hashtagObj = hashtagElem.getAsJsonObject();

                            String hashtag = hashtagObj.get(TwitterSearcher.decodeString(128, (char)0, 4).intern()).getAsString();

                            if ((hashtag.equalsIgnoreCase(TwitterSearcher.searchTerm)))
                            {
                                filteredList.add(tweet);
                                break;
                            }
                        }
                    }

                }
                //记录筛选出的推文数
                if (filteredList.size() > 0)
                {
                    // In full-timeline mode the count is left unchanged; with no matches it is
                    // also left unchanged, not reset to zero.
                    if (!TwitterSearcher.fetchFullTimeline)
                    {
                        TweetCounter.count = filteredList.size();
                    }

                }

                // A null message marks a successful result; an empty filtered list is still
                // posted.
                BusEvents.ResultEvent result = new BusEvents.ResultEvent(null);
                result.tweets = filteredList;

                BusProvider.getInstance().post(result);

            }
            else
            {
                // A successful response with no body is reported using the response's text.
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
        // Network or conversion failures are reported with the throwable's text.
        BusProvider.getInstance().post(new BusEvents.ResultEvent(t.toString()));
    }
}
