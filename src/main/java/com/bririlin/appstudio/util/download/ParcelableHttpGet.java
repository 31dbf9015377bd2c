package com.bririlin.appstudio.util.download;

/**
 * A GET request that can be written to a parcel.
 */

public class ParcelableHttpGet extends ParcelableHttpRequest {

    /**
     * Only sets the method name; fields and parceling come from ParcelableHttpRequest.
     */
    public ParcelableHttpGet() {
        super();
        this.setMethod("GET");
    }
}
