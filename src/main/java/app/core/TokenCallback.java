/*
 * First step of the chain: on a good token response it exchanges the returned access token for a
 * guest token and gives the access token to GuestTokenCallback for the later timeline calls;
 * otherwise it posts the response or error text as a ResultEvent.
 */
package app.core;

import com.telteno.key.internal.BusProvider;
import com.telteno.key.internal.http.HttpClient;
import com.telteno.key.internal.http.TwitterTokenType;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 *Twitter切换令牌回调函数
 */
final class TokenCallback implements Callback<TwitterTokenType>
{
    @Override
    public void onResponse(Call<TwitterTokenType> call, Response<TwitterTokenType> response)
    {
        if (response.isSuccessful())
        {
            TwitterTokenType result = response.body();

            if (result != null)
            {

                // The same decoded prefix is joined with the access token as the authorization
                // value, matching the format the next step uses.
                HttpClient.getTwitterService().getGuestToken(TwitterSearcher.decodeString(105, (char)21850, 7).intern() + result.getAccessToken())
                        .enqueue(new GuestTokenCallback(result.getAccessToken()));
            }
            else
            {
                // A successful response without a body ends the chain here with the response text.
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
        // A failed token call ends the chain with the throwable's text.
        BusProvider.getInstance().post(new BusEvents.ResultEvent(t.toString()));
    }
}
