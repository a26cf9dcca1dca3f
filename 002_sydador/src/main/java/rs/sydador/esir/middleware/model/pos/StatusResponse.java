/*
 * Describes device status as JSON: pin and audit flags, the device clock, versions and identity
 * strings, mssc and gsc lists, languages, and the current and full tax rate sets. Every field can
 * hold null, and the NON_NULL rule leaves null fields out when the object is written.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.List;

import rs.sydador.esir.middleware.api.CustomDateDeserializer;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class StatusResponse {

    public Boolean isPinRequired;
    public Boolean auditRequired;
    /**
     * Reading goes through CustomDateDeserializer; writing uses the pattern and zone given here.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date sdcDateTime;
    public String lastInvoiceNumber;
    public String protocolVersion;
    public String secureElementVersion;
    public String hardwareVersion;
    public String softwareVersion;
    public String deviceSerialNumber;
    public String make;
    public String model;

    public List<String> mssc;
    public List<String> gsc;

    public String[] supportedLanguages;

    public String uid;

    public String taxCoreApi;

    public TaxRates currentTaxRates;

    public List<TaxRates> allTaxRates;
}
