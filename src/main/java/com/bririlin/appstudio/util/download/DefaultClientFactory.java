/*
 * Builds an Apache DefaultHttpClient set to HTTP/1.1 with a UTF-8 content charset, and adds the
 * caller's response interceptor when one is given. Params passed in are changed in place, not
 * copied; a null argument gets fresh BasicHttpParams.
 */
package com.bririlin.appstudio.util.download;

import com.bririlin.appstudio.AppStudioCore;

import java.io.IOException;
import java.io.Serializable;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;

public class DefaultClientFactory implements HttpClientFactory, Serializable {

    private static final long serialVersionUID = 0L;

    @Override
    public HttpClient createInstance(HttpParams httpParams, HttpResponseInterceptor interceptor) throws KeyStoreException, IOException, NoSuchAlgorithmException, CertificateException, KeyManagementException, UnrecoverableKeyException {

        HttpParams params = (httpParams != null) ? httpParams : new BasicHttpParams();
        HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        HttpProtocolParams.setContentCharset(params, "UTF-8");

        final DefaultHttpClient client = new DefaultHttpClient(params);
        if (interceptor != null) {
            client.addResponseInterceptor(interceptor);
        }
        AppStudioCore core = AppStudioCore.getInstance();
        // The user agent goes into the same params object the client was built with, and is set
        // after the client is built.
        core.setUserAgent(params);
        return client;
    }
}
