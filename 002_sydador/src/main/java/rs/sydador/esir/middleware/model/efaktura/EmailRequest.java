package rs.sydador.esir.middleware.model.efaktura;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of the e-invoice email calls: the address the invoice PDF and its attachments go to.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailRequest {

    /**
     * Unknown JSON fields are skipped, so a body carrying more than email still binds.
     */
    public String email;

}
