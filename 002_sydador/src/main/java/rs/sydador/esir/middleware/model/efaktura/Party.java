package rs.sydador.esir.middleware.model.efaktura;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Supplier or customer of an e-invoice.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Party {

    /**
     * Shared by parsed documents and new invoices. InvoiceDocument never sets budgetId.
     */
    public String name;
    public String address;
    public String city;
    public String country; // ISO 3166-1 alpha-2 code, e.g. "RS"
    public String email;
    public String registrationId; // company registration number (MB)
    public String taxId; // tax identification number (PIB), without the "RS" prefix
    public String budgetId; // public funds user number (JBKJS), budget users only; written to new invoices

}
