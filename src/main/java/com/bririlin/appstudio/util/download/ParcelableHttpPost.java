/*
 * POST request that carries its body through an Android Parcel by flattening it into a Bundle.
 * writeToBundle drains the entity into a byte array and stores its content type and encoding
 * headers under fixed keys. readFromBundle, reached through the Parcel constructor and CREATOR,
 * rebuilds a ByteArrayEntity from those keys.
 */
package com.bririlin.appstudio.util.download;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import com.bririlin.appstudio.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.message.BasicHeader;

public class ParcelableHttpPost extends ParcelableHttpRequest implements
        HttpEntityEnclosingRequest {

    /**
     * Keys shared by writeToBundle and readFromBundle; if one side is renamed alone, the read
     * finds null.
     */
    private static final String ENTITY = "entity";
    private static final String ENTITY_TYPE_VALUE = "entity_type_value";
    private static final String ENTITY_TYPE_NAME = "entity_type_name";
    private static final String ENTITY_ENCODING_NAME = "entity_encoding_name";
    private static final String ENTITY_ENCODING_VALUE = "entity_encoding_value";

    protected HttpEntity mHttpEntity;

    public ParcelableHttpPost() {
        super();
        this.setMethod("POST");
    }

    @Override
    protected void readFromBundle(Bundle in) {
        super.readFromBundle(in);

        // Rebuild the entity from the bundle
        byte[] bytes = in.getByteArray(ENTITY);
        ByteArrayEntity entity = new ByteArrayEntity(bytes);
        entity.setContentType(new BasicHeader(in
                .getString(ENTITY_TYPE_NAME), in
                .getString(ENTITY_TYPE_VALUE)));
        // Encoding is optional when reading: with no stored encoding name, the entity gets no
        // encoding header.
        if (in.getString(ENTITY_ENCODING_NAME) != null) {
            entity.setContentEncoding(new BasicHeader(in
                    .getString(ENTITY_ENCODING_NAME), in
                    .getString(ENTITY_ENCODING_VALUE)));
        }

        this.setEntity(entity);
    }

    @Override
    protected void writeToBundle(Bundle out) {
        super.writeToBundle(out);

        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // getContent is read to its end; a streaming entity would be drained after this, while
            // a repeatable one such as ByteArrayEntity yields its bytes again.
            InputStream is = this.getEntity().getContent();
            byte[] buffer = new byte[1024];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }

            out.putByteArray(ENTITY, bos.toByteArray());
            out.putString(ENTITY_TYPE_VALUE, this.getEntity().getContentType()
                    .getValue());
            out.putString(ENTITY_TYPE_NAME, this.getEntity().getContentType()
                    .getName());
            // The body and type keys are put before the encoding keys; any exception ends the
            // block and is only logged, so keys not yet put stay out of the bundle.
            out.putString(ENTITY_ENCODING_NAME, this.getEntity()
                    .getContentEncoding().getName());
            out.putString(ENTITY_ENCODING_VALUE, this.getEntity()
                    .getContentEncoding().getValue());
        } catch (Exception ex) {
            Log.e(ParcelableHttpPost.class.getSimpleName(), ex.getMessage());
        }
    }

    @Override
    public boolean expectContinue() {
        // The request never asks for a 100-continue handshake before sending its body.
        return false;
    }

    @Override
    public void setEntity(HttpEntity entity) {
        mHttpEntity = entity;
    }

    @Override
    public HttpEntity getEntity() {
        return mHttpEntity;
    }

    /**
     * Rebuilds the request from the single bundle read from the parcel.
     */
    protected ParcelableHttpPost(Parcel in) {
        Bundle bundle = in.readBundle();
        readFromBundle(bundle);
    }

    public static final Parcelable.Creator<ParcelableHttpPost> CREATOR = new Parcelable.Creator<com.bririlin.appstudio.util.download.ParcelableHttpPost>() {
        @Override
        public ParcelableHttpPost createFromParcel(Parcel in) {
            return new ParcelableHttpPost(in);
        }

        @Override
        public ParcelableHttpPost[] newArray(int size) {
            return new ParcelableHttpPost[size];
        }
    };
}
