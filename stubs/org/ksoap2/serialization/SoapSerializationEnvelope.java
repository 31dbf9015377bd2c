/* Small replacement for ksoap2's SoapSerializationEnvelope (ksoap2 is served by no reachable registry):
 * writes the outgoing SoapObject as the body element and reads the response body element back, so that
 * getResponse() gives its first child (a SoapPrimitive for text, a SoapObject for nested elements). */
package org.ksoap2.serialization;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.IOException;

public class SoapSerializationEnvelope extends SoapEnvelope {

    private SoapObject bodyOut;
    private Object bodyIn;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject request) {
        bodyOut = request;
    }

    /**
     * @return the first child of the response element, or null if the response had none
     */
    public Object getResponse() {
        if (bodyIn instanceof SoapObject && !((SoapObject) bodyIn).propertyValues.isEmpty()) {
            return ((SoapObject) bodyIn).propertyValues.get(0);
        }
        return null;
    }

    @Override
    protected void writeBody(XmlSerializer writer) throws IOException {
        writer.setPrefix("n0", bodyOut.namespace);
        writer.startTag(bodyOut.namespace, bodyOut.name);
        for (int i = 0; i < bodyOut.propertyNames.size(); i++) {
            Object value = bodyOut.propertyValues.get(i);
            writer.startTag("", bodyOut.propertyNames.get(i));
            if (value != null) {
                writer.text(value.toString());
            }
            writer.endTag("", bodyOut.propertyNames.get(i));
        }
        writer.endTag(bodyOut.namespace, bodyOut.name);
    }

    @Override
    protected void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = readElement(parser);
    }

    /** Reads the element the parser stands on, up to its end tag. */
    private static Object readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        String namespace = parser.getNamespace();
        String name = parser.getName();
        StringBuilder text = new StringBuilder();
        SoapObject object = null;
        int event;
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                if (object == null) {
                    object = new SoapObject(namespace, name);
                }
                String childName = parser.getName();
                object.addProperty(childName, readElement(parser));
            } else if (event == XmlPullParser.TEXT) {
                text.append(parser.getText());
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document");
            }
        }
        if (object != null) {
            return object;
        }
        return new SoapPrimitive(namespace, name, text.toString());
    }
}
