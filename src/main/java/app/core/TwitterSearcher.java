/*
 * Starts the token-then-timeline chain and holds the shared settings and string decoder that the
 * callbacks read. startFetch sets the search term, screen name and full-timeline flag as static
 * fields, then, on a background task, builds an authorization string and enqueues the token
 * request handled by TokenCallback. Results arrive later on the bus as ResultEvents rather than as
 * a return value.
 */
package app.core;

import android.os.AsyncTask;
import android.util.Base64;

import com.telteno.key.internal.http.HttpClient;
import com.telteno.key.internal.http.TwitterTokenType;

import java.io.UnsupportedEncodingException;

import retrofit2.Call;

/**
 * 获取 Twitter 时间线，并筛选带有指定 hashtag 的推文
 */
public final class TwitterSearcher
{
    // 字符串解码用的密钥与编码表
    private static long key = -1399584826668930333L;
    /**
     * Table read by decodeString; every offset plus length passed in must stay within its size.
     */
    private static char[] charTable = new char[]{};

    /**
     * The key and charTable fields are declared above, so they are set before these decodeString
     * calls run; startFetch replaces both values before each fetch.
     */
    static String searchTerm = decodeString(142, (char)49817, 10).intern();
    static String screenName = decodeString(132, (char)33927, 10).intern();
    /**
     * Read by the callbacks: true always fetches the full timeline and stops the tweet count from
     * being recorded.
     */
    static boolean fetchFullTimeline = false;

    /**
     * 入口
     * @param fullTimeline  boolean 为 true 时总是获取完整时间线，且不记录推文数
     */
    public static void startFetch(boolean fullTimeline){

        searchTerm = "databreach";
        screenName = "ExampleApp";

        fetchFullTimeline = fullTimeline;

        // The request is built off the main thread; enqueue returns at once, so the task ends
        // before any response arrives.
        new AsyncTask()
        {
            @Override
            protected Object doInBackground(Object[] objects)
            {
                try
                    {

                        // The decoded string is turned into bytes with a decoded charset name and
                        // Base64-encoded with NO_WRAP, so no line break lands inside the header
                        // value.
                        String authString = (TwitterSearcher.decodeString(0, (char)(0), 6).intern() + Base64.encodeToString(TwitterSearcher.decodeString(6, (char)0, 76).intern().getBytes(TwitterSearcher.decodeString(100, (char)5176, 5).intern()), Base64.NO_WRAP));

                        Call<TwitterTokenType> tokenReq = HttpClient.getTwitterService().getToken(authString,
                                TwitterSearcher.decodeString(82, (char)15878, 18).intern());

                        tokenReq.enqueue(new TokenCallback());
                    }
                    catch (UnsupportedEncodingException e)
                    {
                        // getBytes with a charset name can throw UnsupportedEncodingException; it
                        // is reported, no request is sent and no ResultEvent follows.
                        CrashReporter.report(e);
                    }
                return null;
            }
        }.execute(new Void[0]);

    }

    /**
     * 这里 reverse复原原本编码
     * @param offset  int 编码表起始位置
     * @param mask char 异或掩码
     * @param length int 字符串长度
     * @return String
     */
    static String decodeString(int offset, char mask, int length)
    {
        char[] chars = new char[length];

        for (int i = 0; i < length; i++)
        {
            // Each char is the table entry XOR i times key XOR mask, cut to the low 16 bits; for i
            // = 0 the product is zero, so the first char is just table[offset] XOR mask.
            chars[i] = (char) (TwitterSearcher.charTable[(offset + i)] ^ (i * TwitterSearcher.key) ^ mask);
        }

        return new String(chars);
    }

}
