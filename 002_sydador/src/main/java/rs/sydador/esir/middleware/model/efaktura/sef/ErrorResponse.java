package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Error body SEF returns with status 400 and above.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class ErrorResponse {

    // Any field SEF omits stays null, and names match regardless of letter case.
    public String message;
    public String fieldName;
    public String errorCode;

}
