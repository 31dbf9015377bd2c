package com.bririlin.appstudio.util.download;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.HttpClient;
import org.apache.http.params.HttpParams;

/**
 * Creates HTTP clients for downloads. The signature declares key-store and certificate exceptions
 * so implementations may load them. Either argument may be null.
 */
public interface HttpClientFactory {

    /**
     * Creates instance of {@link HttpClient}.
     *
     * @param params
     *            to set additional HTTP parameters or <code>null</code> for
     *            default values.
     * @param interceptor
     *            additional intercepting logic, passed by caller, or <code>null</code> if none is defined.
     * @return {@link HttpClient}.
     */
    public abstract HttpClient createInstance(HttpParams params,
                                              HttpResponseInterceptor interceptor)
            throws KeyStoreException, IOException, NoSuchAlgorithmException,
            CertificateException, KeyManagementException,
            UnrecoverableKeyException;
}
