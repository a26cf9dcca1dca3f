package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;
import java.util.List;

import rs.sydador.esir.middleware.model.fis.Licence;

/**
 * The part of a licence shown to clients: name, validity period and features. A null licence (none
 * active) gives an object with every field null.
 */
public class LicenceBasicInfo {
    public String name;

    /**
     * Written as text in Belgrade time with its UTC offset and milliseconds, whatever the server's
     * default zone is.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date validFrom;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date validTo;

    public List<String> features;

    public LicenceBasicInfo(Licence licence) {
        if (licence != null) {
            this.name = licence.name;
            this.validFrom = licence.validFrom;
            this.validTo = licence.validTo;
            // The licence's list is assigned as it is, not copied.
            this.features = licence.features;
        }
    }
}
