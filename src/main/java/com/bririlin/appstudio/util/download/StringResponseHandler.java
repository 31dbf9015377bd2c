package com.bririlin.appstudio.util.download;

import android.os.Messenger;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;

import org.apache.http.HttpResponse;

/**
 * Handler that reads the body of an HTTP response into a String and
 * delivers it, with the response code, via the given Messenger unless
 * the handler has been cancelled.
 */
public class StringResponseHandler
        extends AbstractResponseHandler<String> implements Serializable {

    private static final long serialVersionUID = 0L;

    @Override
    public void handleResponse(
            HttpResponse response, Messenger messenger)
            throws IOException {
        // The body is always read in full, even after cancellation.
        super.handleResponse(response, messenger);
        InputStream content = response.getEntity().getContent();
        String result = convertStreamToString(content);

        // Cancellation is checked only after reading, so a handler cancelled while reading sends
        // nothing.
        if (!isCancelled) {
            sendMessage(this.mResponseCode, result, messenger);
        }
    }
}
