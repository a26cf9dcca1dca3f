/*
 * Carries the pin to check and ignores any other JSON properties.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VerifyPinRequest {
    public String pin;
}
