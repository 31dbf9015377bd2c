/* Small replacement for ksoap2's SoapPrimitive (ksoap2 is served by no reachable registry): a response
 * element that holds only text; toString() gives that text. */
package org.ksoap2.serialization;

public class SoapPrimitive {

    final String namespace;
    final String name;
    private final String value;

    SoapPrimitive(String namespace, String name, String value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
