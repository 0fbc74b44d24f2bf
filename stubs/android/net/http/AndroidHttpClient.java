/*
 * Replacement for Android's legacy android.net.http.AndroidHttpClient, which no served package
 * holds for SDK 35. It keeps only what the app calls, newInstance and close, and hands on to a
 * client of Apache httpclient 4.5.14 built with the given user agent.
 */
package android.net.http;

import java.io.IOException;

import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient {
    private final CloseableHttpClient client;

    private AndroidHttpClient(String userAgent) {
        // HttpClientBuilder's SSL classes clash with the older org.apache.http copies in android-all
        DefaultHttpClient c = new DefaultHttpClient();
        HttpProtocolParams.setUserAgent(c.getParams(), userAgent);
        client = c;
    }

    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }

    public void close() {
        try {
            client.close();
        } catch (IOException e) {
            // Nothing is left to release.
        }
    }
}
