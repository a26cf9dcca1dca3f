package rs.sydador.lpfr.model.system;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.util.Date;

/**
 * Details of the secure element certificate: subject fields, the TIN and TaxCore API address from
 * its extensions, and the validity period.
 */
public class CertificateInfo {
    public String name;
    public String location;
    public String address;
    public String city;
    public String country;
    public String serialNumber;
    public String tin;
    public String taxCoreApiBaseUri;

    /**
     * Written in Belgrade local time with its offset, so the offset shifts between winter and
     * summer time.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date validFrom;

    /**
     * Same format as validFrom.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date validTo;
}
