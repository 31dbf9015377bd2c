package com.selvevio.android.testing;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

import java.io.InputStream;

import javax.xml.parsers.SAXParserFactory;

/**
 * Robolectric has no native Expat behind Xml.parse: this hands the stream to
 * the JDK's namespace-aware SAX parser instead, as Android's does.
 */
@Implements(Xml.class)
public class ShadowXml {

    @Implementation
    protected static void parse(InputStream in, Xml.Encoding encoding, ContentHandler contentHandler)
            throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        // Namespace-aware, so the handler gets namespace URIs and local names in startElement, as
        // Android's parser supplies them.
        factory.setNamespaceAware(true);
        XMLReader reader = factory.newSAXParser().getXMLReader();
        reader.setContentHandler(contentHandler);
        InputSource source = new InputSource(in);
        // Xml.Encoding constants use underscores, for example UTF_8 or ISO_8859_1; the replace
        // turns these into the charset names UTF-8 and ISO-8859-1.
        source.setEncoding(encoding.name().replace('_', '-'));
        reader.parse(source);
    }
}
