package com.bririlin.appstudio.util;

/**
 * What a download brought back: the HTTP status code, the decoded data and
 * the status message.
 *
 * @param <T> The type of the decoded data
 */
public class DownloadResults<T> {

    /** The status code reported when the request failed before any response. */
    private static final int STATUS_TEAPOT = 418;

    private int statusCode;
    private T data;
    private String statusMessage;

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * Marks the download as failed without a response from the server.
     */
    public void setTeapotError(String message) {
        this.statusCode = STATUS_TEAPOT;
        this.statusMessage = message;
    }
}
