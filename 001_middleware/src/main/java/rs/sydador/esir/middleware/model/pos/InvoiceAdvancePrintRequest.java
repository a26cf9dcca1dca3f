/*
 * Request data for an advance invoice's receipt: the last advance invoice number, payments and
 * advance payments, cashier, language, and how the receipt is delivered and decorated. Unknown
 * properties are ignored when read, and null ones are left out when written.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import rs.sydador.esir.middleware.model.system.Settings;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InvoiceAdvancePrintRequest {

    public String language;
    public String advanceLastInvoiceNumber;

    public List<InvoiceRequest.Payment> payment;
    public List<AdvancePayment> advancePayment;

    public String cashier;

    /**
     * print is true when the property is absent, and email stays null unless given.
     */
    public boolean print = true;
    public String email = null;
    public String printerName;
    public Settings.PrinterType printerType;
    public String receiptHeaderImage;
    public List<String> receiptHeaderTextLines;
    public String receiptFooterImage;
    public List<String> receiptFooterTextLines;

    /**
     * Free text printed on the receipt, one line per "\n".
     */
    public String note;
}
