/*
 * Message header that goes with each request and reply; the constructor starts it at zero length,
 * an empty hash and version "1".
 */
package rs.sydador.esir.middleware.eftpos.protocol.payten.apos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Header {
    public int length;
    public String hash;
    public String version;

    public Header() {
        length = 0;
        hash = "";
        version = "1";
    }
}
