/*
 * Top-level reply envelope matching the request; the constructor presets a default Header and an
 * empty Response, which deserialization then fills from the received fields.
 */
package rs.sydador.esir.middleware.eftpos.protocol.payten.apos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PaytenServiceResponse {
    public Header header;
    public Response response;

    public PaytenServiceResponse() {
        header = new Header();
        response = new Response();
    }
}
