/*
 * Reports the result of a pin check: two status codes as strings, and an attemptsLeft that stays
 * null when it is absent.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class VerifyPinResponse {
    public String statusCode;
    public String secureElementStatusCode;
    public Integer attemptsLeft;
}
