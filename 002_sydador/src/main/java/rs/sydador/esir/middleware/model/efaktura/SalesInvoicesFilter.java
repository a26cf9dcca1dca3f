package rs.sydador.esir.middleware.model.efaktura;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import rs.sydador.esir.middleware.model.efaktura.sef.SalesInvoiceStatus;

/**
 * Search of the stored sales invoices. Null fields (and an empty status list) add no condition;
 * names match a part of the name. order is "asc" (default) or "desc", by issue date.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class SalesInvoicesFilter {

    public Date fromDate;
    public Date toDate;
    public BigDecimal amountFrom;
    public BigDecimal amountTo;
    public String supplierName;
    public String supplierRegistrationId;
    public String supplierTaxId;
    public String customerName;
    public String customerRegistrationId;
    public String customerTaxId;
    public InvoiceDocument.Type type;
    /**
     * There is no unreadOnly here, because SalesInvoice keeps no read flag.
     */
    public List<SalesInvoiceStatus> statuses;
    public String order;

}
