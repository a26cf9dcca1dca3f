package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Date;
import java.util.List;

import rs.sydador.esir.middleware.api.CustomDateDeserializer;

/**
 * Dates are parsed with a custom deserializer and written in Belgrade local time.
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
	 * Primitive counters read as 0 when absent from the JSON.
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

	/**
	 * The receipt rendered on request, in the one format asked for; the others stay null.
	 */
	public String invoiceImagePngBase64;
	public String invoiceImagePdfBase64;
	public String invoiceImageHtml;

	public static class TaxItem {
		public String label;
		public String categoryName;
		public int categoryType;
		public BigDecimal rate;
		public BigDecimal amount;
	}

	// utils
	@JsonIgnore
	public BigDecimal getTotalTaxAmount() {
		BigDecimal taxAmount = BigDecimal.ZERO;
		// Throws if taxItems is null or an item has no amount; an empty list gives zero.
		for (TaxItem taxItem : taxItems) {
			taxAmount = taxAmount.add(taxItem.amount);
		}
		return taxAmount;
	}

	/**
	 * Sum of the tax amounts each rounded to 2 decimals, so the total equals the sum of the tax
	 * lines printed on the receipt. A null or empty list gives zero.
	 */
	@JsonIgnore
	public BigDecimal getTotalTaxAmountForDisplay() {
		BigDecimal taxAmount = BigDecimal.ZERO.setScale(2, RoundingMode.HALF_UP);
		if (taxItems == null) {
			return taxAmount;
		}
		for (TaxItem taxItem : taxItems) {
			taxAmount = taxAmount.add(taxItem.amount.setScale(2, RoundingMode.HALF_UP));
		}
		return taxAmount;
	}
}
