package rs.sydador.esir.middleware.model.efaktura.sef;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A VAT exemption reason from the SEF catalogue
 * (GET /api/publicApi/sales-invoice/getValueAddedTaxExemptionReasonList). key is the code written
 * to an invoice (TaxExemptionReasonCode); category is the VAT category it applies to, e.g. "E".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class VatExemptionReason {

    // Boxed, so a reason without an id stays null.
    public Integer reasonId;
    public String key;
    public String law;
    public String article;
    public String paragraph;
    public String point;
    public String subpoint;
    public String text;
    public String freeFormNote;
    // The validity bounds stay raw strings, and nothing in this class parses or compares them.
    public String activeFrom;
    public String activeTo;
    public String category;

}
