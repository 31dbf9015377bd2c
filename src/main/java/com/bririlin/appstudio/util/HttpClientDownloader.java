package com.bririlin.appstudio.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * A class that encapsulates managing HTTP headers, making requests and retrieving
 * data in a safe manner, where data is decoded and returned into an abstract
 * {@link Object}. The data returned is converted to a defined class by a subclass
 * that must implement {@link #fromData(org.apache.http.HttpEntity, boolean)}.
 *
 * @param <T> The type of {@link Object} returned by {@link #fromData(org.apache.http.HttpEntity, boolean)}
 */
public abstract class HttpClientDownloader<T> {

    private static final int IO_BUFFER_SIZE = 4096;
    private static final String TAG = "HttpClientDownloader";
    public static final String HTTP_HEADER_IF_MODIFIED_SINCE = "If-Modified-Since";
    public static final String RFC1123_DATE_PATTERN = "EEE, dd MMM yyyy HH:mm:ss z";

    private String resourceUrl;

    private SimpleDateFormat format;

    /**
     * The base constructor for downloader classes.
     *
     * @param resourceUrl A {@link String} containing the URL to download.
     */
    public HttpClientDownloader(String resourceUrl) {
        // Locale.US keeps day and month names in English whatever the device locale. The GMT zone
        // matches the zone text HTTP dates must carry.
        this.format = new SimpleDateFormat(RFC1123_DATE_PATTERN, Locale.US);
        this.format.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.resourceUrl = resourceUrl;
    }

    /**
     * Copy all data from the input stream to the output stream.
     *
     * @param in The {@link java.io.InputStream} to read from.
     * @param out The {@link java.io.OutputStream} to write to.
     * @throws java.io.IOException
     */
    public void copyAndFlush(InputStream in, OutputStream out) throws IOException {
        byte[] b = new byte[IO_BUFFER_SIZE];
        int read;
        while ((read = in.read(b)) != -1) {
            out.write(b, 0, read);
        }

        // Neither stream is closed here; that stays with the caller.
        out.flush();
    }

    /**
     * A method to return a {@link java.util.Date} that is used
     * to specify the {@link #HTTP_HEADER_IF_MODIFIED_SINCE} HTTP header.
     *
     * @return A {@link java.util.Date} or {@code null}.
     */
    public Date getLastModifiedDate() {
        // The default sends no If-Modified-Since header. A subclass that returns a date must
        // expect 304 responses, which arrive as a non-200 status with no data.
        return null;
    }

    /**
     * Takes a {@link java.util.Date} and converts it to an
     * RFC 1123 date.
     * Example: {@code Sun, 06 Nov 1994 08:49:37 GMT}
     *
     * @param date A {@link java.util.Date} to convert
     * @return A {@link String} with the date in RFC 1123 format.
     */
    public String getDateAsHttpHeaderString(Date date) {
        return format.format(date);
    }

    /**
     * Specify additional HTTP headers if necessary.The default implementation does nothing.
     *
     * @param request The {@link org.apache.http.client.methods.HttpRequestBase} that was used to request the resource.
     */
    public void setAdditionalHeaders(HttpRequestBase request) {
    }

    /**
     * Performs the data processing if the response and entity is valid. The entity's
     * content is consumed after the completion of the method.
     *
     * @param entity The {@link org.apache.http.HttpEntity} response.
     * @param isGzipEncoded {@code true} if the data is GZIP compressed, {@code false} otherwise.
     * @return An {@link Object} with the data from the response.
     * @throws java.io.IOException If an error occurs while processing the entity.
     */
    public abstract T fromData(HttpEntity entity, boolean isGzipEncoded) throws IOException;

    /**
     * This method retrieves and populates a {@link DownloadResults} object
     * based on the data from a {@link org.apache.http.HttpResponse}. If the response
     * has status {@code 200}, its entity is decoded and the results are set
     * within the results object. Otherwise the status code and reason phrase
     * are recorded.
     *
     * @return A {@link DownloadResults} object with the data
     */
    public DownloadResults<T> download() {
        DownloadResults<T> downloadResults = new DownloadResults<T>();
        HttpResponse response = null;
        HttpClient client = null;
        HttpGet request = null;
        HttpEntity entity = null;
        try {

            client = new DefaultHttpClient();

            // Both values are milliseconds: 25 seconds to connect and 25 seconds of silence while
            // reading.
            client.getParams().setParameter("http.connection.timeout", 25000);
            client.getParams().setParameter("http.socket.timeout", 25000);
            request = new HttpGet(resourceUrl);
            Date filterDate = getLastModifiedDate();
            if (filterDate != null) {
                String dateHeader = getDateAsHttpHeaderString(filterDate);
                request.setHeader(HTTP_HEADER_IF_MODIFIED_SINCE, dateHeader);
            }

            // Runs after If-Modified-Since is set, so a subclass can replace that header here.
            setAdditionalHeaders(request);

            response = client.execute(request);
            int statusCode = response.getStatusLine().getStatusCode();
            downloadResults.setStatusCode(statusCode);
            if (statusCode == HttpStatus.SC_OK) {
                entity = response.getEntity();
                if (entity != null) {
                    // This flag is the only thing that tells fromData to decompress; the client
                    // does not unpack gzip bodies itself.
                    Header encoding = response.getFirstHeader("Content-encoding");
                    boolean isGzipEncoded = encoding != null && encoding.getValue().equalsIgnoreCase("gzip");
                    try {
                        T data = fromData(entity, isGzipEncoded);
                        downloadResults.setData(data);
                    } finally {
                        // Consumed in finally so the connection is released even when fromData
                        // throws.
                        entity.consumeContent();
                    }
                }

            } else {
                // Any status other than 200, 304 included, leaves the data unset, so callers
                // should check the status code before the data.
                downloadResults.setStatusMessage(response.getStatusLine().getReasonPhrase());
            }
        } catch (Throwable t) {
            // Every failure, including one thrown by a subclass hook, ends up in the results
            // instead of propagating.
            Log.w(TAG, "Error while retrieving data from " + resourceUrl, t);
            downloadResults.setTeapotError(t.getMessage());
            if (request != null) {
                try {
                    // Aborting releases a half-finished connection before the client is shut down.
                    request.abort();
                } catch (Throwable e) {
                    Log.i(TAG, "Error aborting request.", e);
                }
            }
        } finally {
            if (client != null) {
                // A new client is built for each call, so its connection manager is shut down
                // every time to free its sockets.
                client.getConnectionManager().shutdown();
            }
        }

        return downloadResults;
    }

    /**
     * An abstract wrapper class for String results with convenience methods.
     */
    public static abstract class HttpClientStringResourceDownloader extends HttpClientDownloader<String> {

        public HttpClientStringResourceDownloader(String resourceUrl) {
            super(resourceUrl);
        }

        @Override
        public String fromData(HttpEntity entity, boolean isGzipEncoded) throws IOException {
            return stringFromEntity(entity, isGzipEncoded);
        }

        /*
         * A convenience method that retrieves the contents of an HttpEntity as a string.
         */
        protected final String stringFromEntity(HttpEntity entity, boolean isGzipEncoded) throws IOException {
            StringBuilder responseString = new StringBuilder();
            // The stream is not closed here; download() consumes the entity after fromData
            // returns.
            InputStream inputStream = entity.getContent();
            if (isGzipEncoded) {
                inputStream = new GZIPInputStream(inputStream);
            }

            // Decodes with the platform default charset, not a charset named in the response.
            InputStreamReader entityReader = new InputStreamReader(inputStream);
            BufferedReader entityBufferedReader = new BufferedReader(entityReader);

            String buffer = null;
            // readLine strips line terminators, so a multi-line body comes back joined without
            // newlines: "a\nb" becomes "ab".
            while ((buffer = entityBufferedReader.readLine()) != null) {
                responseString.append(buffer);
            }

            return responseString.toString();
        }
    }
}
