/*
 * Replacement for Android's legacy android.net.http.AndroidHttpClient, which no served package
 * holds for SDK 35. It keeps only what the app calls, newInstance and close, and hands on to a
 * client of Apache httpclient 4.5.14 built with the given user agent.
 */
package android.net.http;

import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
    private final DefaultHttpClient client;

    private AndroidHttpClient(String userAgent) {
        // Not HttpClientBuilder: its SSL factory needs httpcore fields that the older
        // org.apache.http classes of android-all (loaded first under Robolectric) lack.
        client = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent(client.getParams(), userAgent);
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public void close() {
        client.getConnectionManager().shutdown();
    }
}
