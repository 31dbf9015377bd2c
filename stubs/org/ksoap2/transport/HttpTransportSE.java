/* Small replacement for ksoap2's HttpTransportSE (ksoap2 is served by no reachable registry): POSTs the
 * envelope as SOAP 1.1 (text/xml with a SOAPAction header) to the URL over HttpURLConnection and reads
 * the response envelope back into it. */
package org.ksoap2.transport;

import android.util.Log;
import android.util.Xml;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpTransportSE {

    private static final String TAG = "HttpTransportSE";

    /** When true, the request and response documents are logged. */
    public boolean debug;

    private final String url;
    private String xmlVersionTag = "";

    public HttpTransportSE(String url) {
        this.url = url;
    }

    /** Sets the text written before the envelope in later requests, e.g. an XML declaration. */
    public void setXmlVersionTag(String tag) {
        xmlVersionTag = tag;
    }

    /**
     * Sends the envelope's request and reads the answer into it.
     *
     * @throws IOException on a network error, an HTTP error status or a SOAP fault
     * @throws XmlPullParserException if the answer is not a SOAP envelope
     */
    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        StringWriter requestWriter = new StringWriter();
        requestWriter.write(xmlVersionTag);
        XmlSerializer serializer = Xml.newSerializer();
        serializer.setOutput(requestWriter);
        envelope.write(serializer);
        String request = requestWriter.toString();
        if (debug) {
            Log.d(TAG, "request: " + request);
        }
        byte[] requestBytes = request.getBytes("UTF-8");

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        int status;
        String response;
        try {
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(requestBytes.length);
            OutputStream out = connection.getOutputStream();
            try {
                out.write(requestBytes);
            } finally {
                out.close();
            }

            status = connection.getResponseCode();
            // a SOAP 1.1 fault comes with status 500 and is read like any answer
            if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_INTERNAL_ERROR) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            InputStream in = status == HttpURLConnection.HTTP_OK
                    ? connection.getInputStream() : connection.getErrorStream();
            if (in == null) {
                throw new IOException("HTTP " + status + " from " + url);
            }
            response = readAll(in);
        } finally {
            connection.disconnect();
        }
        if (debug) {
            Log.d(TAG, "response: " + response);
        }

        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(response));
        envelope.parse(parser);
        if (status != HttpURLConnection.HTTP_OK) {
            throw new IOException("HTTP " + status + " from " + url);
        }
    }

    private static String readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, count);
            }
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
