package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import rs.sydador.esir.middleware.api.CustomDateDeserializer;

/**
 * Invoice search criteria. fromDate and toDate are required and are walked day by day; every
 * other criterion is optional and null means "any". A list matches when any of its entries does.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class TransactionsFilter {

    /**
     * Required together with toDate: without both there is no range to walk.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date fromDate;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date toDate;

    /**
     * Bounds on the invoice amount; either one may be null to leave that side open.
     */
    public BigDecimal amountFrom;
    public BigDecimal amountTo;

    public List<InvoiceType> invoiceTypes;
    public List<TransactionType> transactionTypes;
    public List<PaymentType> paymentTypes;

    public String referentDocumentNumber;
    public String buyerId;
    public String buyerCostCenterId;
}
