/* Small replacement for ksoap2's SoapEnvelope (ksoap2 is served by no reachable registry): writes the
 * SOAP 1.1 Envelope/Body around the body a subclass writes, and reads a response Envelope back,
 * turning a soap:Fault into an IOException. */
package org.ksoap2;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public abstract class SoapEnvelope {

    /** SOAP 1.1. */
    public static final int VER11 = 110;

    /** The SOAP 1.1 envelope namespace. */
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    /** @param version {@link #VER11}, the only version written */
    protected SoapEnvelope(int version) {
    }

    /** Writes the whole request envelope. */
    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("soap", ENV);
        writer.startTag(ENV, "Envelope");
        writer.startTag(ENV, "Body");
        writeBody(writer);
        writer.endTag(ENV, "Body");
        writer.endTag(ENV, "Envelope");
        writer.flush();
    }

    /** Reads a response envelope; the parser must process namespaces. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, ENV, "Envelope");
        // skip a Header, if any, up to the Body
        while (parser.nextTag() == XmlPullParser.START_TAG && !"Body".equals(parser.getName())) {
            skip(parser);
        }
        parser.require(XmlPullParser.START_TAG, ENV, "Body");
        if (parser.nextTag() == XmlPullParser.END_TAG) {
            return;
        }
        if (ENV.equals(parser.getNamespace()) && "Fault".equals(parser.getName())) {
            throw new IOException("SOAP fault: " + readFaultString(parser));
        }
        parseBody(parser);
    }

    /** Writes the content of soap:Body. */
    protected abstract void writeBody(XmlSerializer writer) throws IOException;

    /** Reads the first element in soap:Body; the parser stands on its start tag. */
    protected abstract void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException;

    private static String readFaultString(XmlPullParser parser) throws IOException, XmlPullParserException {
        String faultString = null;
        while (parser.nextTag() == XmlPullParser.START_TAG) {
            if ("faultstring".equals(parser.getName())) {
                faultString = parser.nextText();
            } else {
                skip(parser);
            }
        }
        return faultString;
    }

    /** Skips the element the parser stands on, with all it holds. */
    protected static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
    }
}
