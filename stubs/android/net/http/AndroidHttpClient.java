/* Replacement for android.net.http.AndroidHttpClient, which Android no longer has (API 35, the build's
 * API, has other classes in android.net.http but not this one). Written from HttpJobDownloader and
 * ImageDownloader: an httpclient 4.5.14 DefaultHttpClient with the given user agent, a pooled connection
 * manager (one client is shared by the image downloads) and redirects off unless the caller's params turn
 * them on; close() shuts the connections down. */
package android.net.http;

import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpProtocolParams;

public final class AndroidHttpClient extends DefaultHttpClient {

    private AndroidHttpClient(String userAgent) {
        super(new PoolingClientConnectionManager());
        HttpProtocolParams.setUserAgent(getParams(), userAgent);
        HttpClientParams.setRedirecting(getParams(), false);
    }

    /**
     * @param userAgent the User-Agent header sent with every request.
     * @return a new client; call {@link #close()} when done with it.
     */
    public static AndroidHttpClient newInstance(String userAgent) {
        return new AndroidHttpClient(userAgent);
    }
}
