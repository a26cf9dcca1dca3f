package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import rs.sydador.esir.middleware.api.CustomDateDeserializer;

import java.util.Date;
import java.util.List;

/**
 * A licence granted to this device by the backend. It holds for the period validFrom..validTo and
 * grants the named features (e.g. "Extra", "EFaktura", "PaymentTerminal", "Horeca"). Unknown
 * fields are ignored, so the server may add more.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Licence {
    public String id;
    public String name;

    /**
     * Written with the Belgrade offset and read by CustomDateDeserializer, like validTo.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date validFrom;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date validTo;

    /**
     * Feature names are plain strings such as "EFaktura". The list stays null if the backend
     * leaves it out.
     */
    public List<String> features;
}
