/*
 * Carries an Apache HttpRequestBase across an Android Parcel by flattening its URI, method,
 * headers and params into a single Bundle. writeToParcel fills that Bundle through writeToBundle,
 * and CREATOR rebuilds a request through the Parcel constructor, which reads it back with
 * readFromBundle, so both sides depend on the same key constants at the end of the class. The HTTP
 * method comes from a field set by setMethod, so it must be set before writing or a null method is
 * stored.
 */
package com.bririlin.appstudio.util.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;

import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.params.BasicHttpParams;

/**
 * A parcelable implementation of HttpRequest.
 */
public class ParcelableHttpRequest
        extends HttpRequestBase
        implements Parcelable {
    /**
     * Backs getMethod; it stays null until setMethod or readFromBundle assigns it.
     */
    private String mMethod;

    /**
     * Leaves the URI, method and params unset, so a caller in this package must set at least the
     * URI before writing, because writeToBundle calls getURI().toString().
     */
    ParcelableHttpRequest() {}

    @Override
    public int describeContents() {
        // Nothing written holds file descriptors, so there are no content flags to report.
        return 0;
    }

    protected void setMethod(final String method) {
        mMethod = method;
    }

    public String getMethod() {
        return mMethod;
    }

    @Override
    public void writeToParcel(final Parcel dest, final int flags) {
        // Everything goes into one Bundle, so the reading constructor needs only a single
        // readBundle call and the field order inside it does not matter.
        final Bundle bundle = new Bundle();
        writeToBundle(bundle);
        dest.writeBundle(bundle);
    }

    protected void writeToBundle(final Bundle bundle) {
        bundle.putString(URL_STRING, getURI().toString());

        bundle.putString(METHOD_STRING, getMethod());

        final int nEntries = getAllHeaders().length;
        if (nEntries > 0) {
            final String[] headerNames = new String[nEntries];
            final String[] headerValues = new String[nEntries];
            for (int i = 0; i < nEntries; i++) {
                headerNames[i] = getAllHeaders()[i].getName();
                headerValues[i] = getAllHeaders()[i].getValue();
            }
            bundle.putStringArray(HEADER_NAMES_ARRAY, headerNames);
            bundle.putStringArray(HEADER_VALUES_ARRAY, headerValues);
        }

        if (this.params != null) {
            // The cast requires params to be a BasicHttpParams; any other HttpParams
            // implementation throws ClassCastException here.
            bundle.putSerializable(PARAM_SERIALIZABLE, (BasicHttpParams)this.params);
        }
    }

    protected ParcelableHttpRequest(final Parcel parcel) {
        // Used by CREATOR; reads the one Bundle that writeToParcel wrote.
        final Bundle bundle = parcel.readBundle();
        readFromBundle(bundle);
    }

    protected void readFromBundle(final Bundle bundle) {
        // URI.create throws IllegalArgumentException on a malformed string.
        setURI(URI.create(bundle.getString(URL_STRING)));
        setMethod(bundle.getString(METHOD_STRING));

        final String[] headerNames = bundle.getStringArray(HEADER_NAMES_ARRAY);
        final String[] headerValues = bundle.getStringArray(HEADER_VALUES_ARRAY);
        if (headerNames != null) {
            for (int i = 0; i < headerNames.length; i++) {
                // setHeader overwrites an existing header of the same name, so a name repeated in
                // the arrays ends up as one header holding the later value.
                this.setHeader(headerNames[i], headerValues[i]);
            }
        }

        final BasicHttpParams params = (BasicHttpParams)bundle.getSerializable(PARAM_SERIALIZABLE);
        if (params != null) {
            // When no params were stored, the request keeps the params HttpRequestBase already
            // has.
            setParams(params);
        }
    }

    /**
     * Parcelable requires this static field; it is what unparcels the request.
     */
    public static final Parcelable.Creator<ParcelableHttpRequest> CREATOR =
                                                                          new Parcelable.Creator<ParcelableHttpRequest>() {
                                                                              @Override
                                                                              public ParcelableHttpRequest createFromParcel(
                                                                                      final Parcel source) {
                                                                                  return new ParcelableHttpRequest(
                                                                                          source);
                                                                              }

                                                                              @Override
                                                                              public ParcelableHttpRequest[] newArray(
                                                                                      final int size) {
                                                                                  return new ParcelableHttpRequest[size];
                                                                              }
                                                                          };

    private static final String URL_STRING = "url";

    private static final String METHOD_STRING = "method";
    private static final String HEADER_NAMES_ARRAY = "header_names";
    private static final String HEADER_VALUES_ARRAY = "header_values";
    private static final String PARAM_SERIALIZABLE = "params";
}
