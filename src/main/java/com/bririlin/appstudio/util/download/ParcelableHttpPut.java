package com.bririlin.appstudio.util.download;

/**
 * A PUT request that can be written to a parcel.
 */

public class ParcelableHttpPut extends ParcelableHttpRequest {

    /**
     * Only sets the method name. Unlike ParcelableHttpPost, no entity is carried.
     */
    public ParcelableHttpPut() {
        super();
        this.setMethod("PUT");
    }
}
