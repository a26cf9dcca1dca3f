package rs.sydador.lpfr.model.taxcore;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;

import rs.sydador.lpfr.api.CustomDateDeserializer;

/**
 * Authentication token issued by TaxCore for the secure element's client certificate.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TokenResponse {
    /**
     * A token is treated as expired this long before its expiry time, so a request started just
     * before the expiry does not fail on the server.
     */
    private static final long ExpiryMargin = 60 * 1000; // 1 min

    public String token;

    /**
     * Null when the response has no expiry, which makes isValid false.
     */
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date expiresAt;

    /**
     * True while a token is present and its expiry time, less the margin, lies in the future.
     */
    @JsonIgnore
    public boolean isValid() {
        // Example: a token expiring at 12:00:00 counts as invalid from 11:59:00 on. An empty token
        // is never valid, whatever its expiry.
        return token != null && !token.isEmpty() && expiresAt != null &&
                System.currentTimeMillis() < expiresAt.getTime() - ExpiryMargin;
    }
}
