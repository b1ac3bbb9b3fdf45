package com.telteno.key.internal.http;

import android.os.Handler;
import android.os.Looper;

import com.telteno.key.R;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import app.core.Prefs;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit services of the backend, the EULA server and twitter. Their base url is the setting
 * "server_url" (Prefs), else the string resource server_url; a changed setting takes effect on the
 * next call.
 */
public final class HttpClient {
    private static String baseUrl;
    private static Retrofit retrofit;

    public interface BackendApi {
        /** Adopts the shared secret of an operator login; answers {"token": backend token, "operator"}. */
        @POST("operator/token/adopt")
        Call<JsonObject> operatorTokenAdopt(@Body TokenAdoptionRequest request);

        /** Stores the vault blob JSON under the account's backend token. */
        @PUT("vault/{token}")
        Call<ResponseBody> uploadVault(@Path("token") String token, @Body RequestBody blob);

        /** The vault blob stored under the account's backend token (404 when none is). */
        @GET("vault/{token}")
        Call<com.telteno.key.internal.pojo.Blob> downloadVault(@Path("token") String token);

        /** Asks whether an operator licence ticket is valid (the stand-in server refuses every one). */
        @POST("license/validate")
        Call<ResponseBody> validateLicense(@Body com.telteno.key.internal.pojo.Ticket ticket);
    }

    public interface EulaService {
        @GET("eula/version")
        Call<EulaVersion> getEulaVersion();
    }

    public interface TwitterService {
        @FormUrlEncoded
        @POST("oauth2/token")
        Call<TwitterTokenType> getToken(@Header("Authorization") String authorization, @Field("grant_type") String grantType);

        @POST("1.1/guest/activate.json")
        Call<TwitterTokenType> getGuestToken(@Header("Authorization") String authorization);

        @GET("1.1/statuses/user_timeline.json")
        Call<ArrayList<TwitterTweet>> getUserTimeline(@Header("Authorization") String authorization, @Query("count") int count,
                @Query("exclude_replies") boolean excludeReplies, @Query("screen_name") String screenName,
                @Query("tweet_mode") String tweetMode, @Header("x-guest-token") String guestToken);

        @GET("1.1/statuses/user_timeline.json")
        Call<ArrayList<TwitterTweet>> getUserTimelineSince(@Header("Authorization") String authorization, @Query("count") int count,
                @Query("exclude_replies") boolean excludeReplies, @Query("screen_name") String screenName,
                @Query("since_id") String sinceId, @Query("tweet_mode") String tweetMode, @Header("x-guest-token") String guestToken);
    }

    private HttpClient() {
    }

    /** The servers' base url, ending in "/". */
    public static String getBaseUrl() {
        String url = Prefs.getString("server_url");
        if (url.isEmpty()) {
            url = Prefs.appContext().getString(R.string.server_url);
        }
        return url;
    }

    private static synchronized Retrofit retrofit() {
        String url = getBaseUrl();
        if (retrofit == null || !url.equals(baseUrl)) {
            // Callbacks run on the main thread, as Retrofit does on a device.
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder().baseUrl(url).addConverterFactory(GsonConverterFactory.create())
                    .callbackExecutor(mainHandler::post).build();
            baseUrl = url;
        }
        return retrofit;
    }

    public static BackendApi getBackendApi() {
        return retrofit().create(BackendApi.class);
    }

    public static EulaService getEulaService() {
        return retrofit().create(EulaService.class);
    }

    public static TwitterService getTwitterService() {
        return retrofit().create(TwitterService.class);
    }
}
