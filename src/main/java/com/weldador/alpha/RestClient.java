/*
 * Wraps one shared asynchronous HTTP client that sends GET and POST requests to paths joined onto
 * a base URL, setting a 10-second response timeout before each call.
 */
package com.weldador.alpha;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

public class RestClient {
    // The setting api.url, read once when this class loads, points the app at another server.
    private static final String BASE_URL = System.getProperty("api.url", "https://api-host.example/api/");

    /**
     * One client for the whole app; false keeps the library's default SSL handling, and 80 and 443
     * are the HTTP and HTTPS ports.
     */
    private static AsyncHttpClient client = new AsyncHttpClient(false,80,443);

    public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setResponseTimeout(10000);
        client.get(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
        client.setResponseTimeout(10000);
        client.post(getAbsoluteUrl(url), params, responseHandler);
    }

    public static void post(String url, RequestParams params,String authToken, AsyncHttpResponseHandler responseHandler) {
        // The header is added to the shared client, so it stays on later requests made through get
        // or the other post.
        client.addHeader("Authorization", authToken);
        client.setResponseTimeout(10000);
        client.post(getAbsoluteUrl(url), params, responseHandler);

    }

    /**
     * Plain concatenation onto a base that ends in "/", so "login" is appended directly after it.
     */
    private static String getAbsoluteUrl(String relativeUrl) {
        return BASE_URL + relativeUrl;
    }
}
