package rs.sydador.lpfr.model.esdc;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import rs.sydador.lpfr.api.CustomDateDeserializer;

/**
 * Invoice response of POST /api/v3/invoices. Dates are parsed with a custom deserializer and
 * written in Belgrade local time.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceResponse {

    public String requestedBy;
    public String signedBy;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date sdcDateTime;

    public String invoiceCounter;
    public String invoiceCounterExtension;
    public String invoiceNumber;

    public String verificationUrl;
    public String verificationQRCode;

    public String journal;

    /**
     * Primitive ints read as 0 when the field is missing from the JSON.
     */
    public int totalCounter;
    public int transactionTypeCounter;
    public BigDecimal totalAmount;

    public String encryptedInternalData;
    public String signature;

    public List<TaxItem> taxItems;

    public String businessName;
    public String locationName;
    public String address;
    public String tin;
    public String district;

    public int taxGroupRevision;
    public String mrc;

    public String messages;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class TaxItem {
        public String label;
        public String categoryName;
        public int categoryType;
        public BigDecimal rate;
        public BigDecimal amount;
    }

    /**
     * Sum of the tax amounts each rounded to 2 decimals, so the total equals the sum of the tax
     * lines printed on the journal. An empty or null list gives zero.
     */
    @JsonIgnore
    public BigDecimal getTotalTaxAmountForDisplay() {
        // Starting at scale 2 keeps the result at two decimals even for an empty list, i.e. 0.00.
        BigDecimal taxAmount = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
        if (taxItems == null) {
            return taxAmount;
        }
        for (TaxItem taxItem : taxItems) {
            // Each line is rounded before adding: 0.125 + 0.125 gives 0.13 + 0.13 = 0.26, where
            // rounding the sum would give 0.25. A null amount throws.
            taxAmount = taxAmount.add(taxItem.amount.setScale(2, RoundingMode.HALF_UP));
        }
        return taxAmount;
    }
}
