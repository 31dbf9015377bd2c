/*
 * Base for response handlers that record a response's status code and content length, then read
 * the body into a string while reporting progress to an optional callback. handleResponse must run
 * before convertStreamToString, because the percent is divided by the length it stores. Cancel
 * stops the read loop, and sendMessage returns a code and object to a caller's Messenger.
 */
package com.bririlin.appstudio.util.download;

import android.os.Message;
import android.os.Messenger;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.io.Writer;

import org.apache.http.HttpResponse;

abstract public class AbstractResponseHandler<T> {

    private static final String TAG = AbstractResponseHandler.class.getSimpleName();
    protected int mResponseCode;
    protected long mLength;
    protected boolean isCancelled = false;
    /**
     * Chars read per loop pass; it is static and not final, so changing it affects every handler.
     */
    protected static int BUFFER_SIZE = 2048;
    protected Progress mProgressHandler;

    public interface Progress {
        public void handleProgress(long current, long total, int percent);
    }

    public void setProgressHandler(Progress progressHandler) {
        mProgressHandler = progressHandler;
    }

    /**
     * Stores the status code and content length of a response from an http server.
     * @param httpResponse
     * @param messager
     * @throws IOException
     */
    public void handleResponse(final HttpResponse httpResponse, Messenger messager) throws IOException {
        mResponseCode = httpResponse.getStatusLine().getStatusCode();
        mLength = httpResponse.getEntity().getContentLength();
    }

    protected String convertStreamToString(InputStream is) {

        long totalLoaded = 0;
        final Writer writer = new StringWriter();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            char[] buffer = new char[BUFFER_SIZE];
            int n;
            // Cancellation is checked only after each read, so up to one more buffer is read after
            // cancel(); the partial text is then dropped at the return.
            while ((n = reader.read(buffer)) >= 0 && !isCancelled) {
                if(mProgressHandler != null) {
                    totalLoaded += n;
                    // The product is computed in long before the int cast; for example 1024 chars
                    // loaded of a 4096 length gives 102400 / 4096 = 25 percent.
                    int percent = (int) ((totalLoaded * 100) / mLength);
                    mProgressHandler.handleProgress(totalLoaded, mLength, percent);
                }
                writer.write(buffer, 0, n);
            }
        } catch (Throwable t) {
            Log.e(TAG, t.getMessage());
            return null;
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
            }
        }
        return isCancelled()?null:writer.toString();
    }

    public void cancel() {
        isCancelled = true;
    }

    public boolean isCancelled() {
        return isCancelled;
    }

    public void sendMessage(int code, Object object, Messenger messenger) {
        Message message = Message.obtain();
        message.arg1 = code;
        try {
            message.obj = object;
            final Messenger m = messenger;
            m.send(message);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
