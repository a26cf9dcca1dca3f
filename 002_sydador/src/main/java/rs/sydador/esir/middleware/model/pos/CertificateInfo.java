package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/**
 * Details of the fiscal certificate in use: subject fields, the TIN and TaxCore API address, and
 * the validity period. Same shape as the LPFR's certificate info, so one can be read as the other.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CertificateInfo {
    public String name;
    public String location;
    public String address;
    public String city;
    public String country;
    public String serialNumber;
    /**
     * Field names must match the LPFR's certificate info, or reading one as the other loses these
     * values.
     */
    public String tin;
    public String taxCoreApiBaseUri;

    /**
     * Read and written as strings with milliseconds and an offset, shown in Europe/Belgrade time.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date validFrom;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date validTo;
}
