package rs.sydador.esir.middleware.model.efaktura;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Body of the cancel, storno, accept and reject calls. stornoNumber is used by storno only.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Comment {

    /**
     * Unknown JSON properties are skipped, so extra fields in a request body do not fail binding.
     */
    public String comment;
    public String stornoNumber;

}
