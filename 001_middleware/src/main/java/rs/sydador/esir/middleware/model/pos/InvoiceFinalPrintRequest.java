/*
 * Request data for a final invoice's receipt: the last advance invoice number, payments, cashier,
 * language, delivery, header and footer decoration, note, layout and image format. It has no
 * advance payment list. Unknown properties are ignored when read, and null ones are left out when
 * written.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

import rs.sydador.esir.middleware.model.system.Settings;
import rs.sydador.esir.middleware.receipt.Receipt;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class InvoiceFinalPrintRequest {

    public String language;
    public String advanceLastInvoiceNumber;

    public List<InvoiceRequest.Payment> payment;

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
     * Note, layout and image format of the final invoice's receipt, as in InvoicePrintRequest.
     */
    public String note;
    public Receipt.Layout receiptLayout;
    public ImageFormat receiptImageFormat;
}
