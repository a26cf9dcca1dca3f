/*
 * Prints a training-mode sale receipt laid out like a fiscal one, but framed by a "not a fiscal
 * receipt" banner at the top, in large type in the middle, and again near the end. The request
 * supplies the heading, items and payments. The response inherited from Receipt supplies the
 * total, tax, numbering and QR code. Inherited helpers print the sections that follow the last
 * banner.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptTrainingSale extends Receipt {
    public ReceiptTrainingSale(Context context, InvoicePrintRequest invoiceRequest) {
        super(context, invoiceRequest);
    }

    @Override
    public void print(Printer printer) throws PrinterException {
        printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");
        printHeader(printer);

        // The heading joins the invoice type and transaction type display names, each upper-cased,
        // and centres them on a dash rule.
        printer.textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(), "-");
        printer.keyValueLine(rb.getString("ARTIKLI"), " ");
        printer.textCenterLine("", "=");
        printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"));
        printer.textCenterLine("", "-");
        printer.keyValueLine(rb.getString("UKUPAN_IZNOS") + ": ", decimalFormat.format(invoiceResponse.totalAmount));
        printPaymentsLines(printer, invoiceRequest, rb);
        printer.textCenterLine("", "=");

        // The middle banner is printed in large type with normal letter spacing. The calls after
        // it return to normal size and condensed spacing for the tax table and the rest of the
        // receipt.
        printer.setFontSizeLarge();
        printer.setLetterSpacingNormal();
        printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), " ");
        printer.setFontSizeNormal();
        printer.setLetterSpacingCondensed();

        printer.textCenterLine("", "=");
        printTaxLines(printer, invoiceResponse, rb.getString("OZNAKA"), rb.getString("IME"), rb.getString("STOPA"), rb.getString("POREZ"));
        printer.textCenterLine("", "-");
        printer.keyValueLine(rb.getString("UKUPAN_IZNOS_POREZA") + ": ", decimalFormat.format(invoiceResponse.getTotalTaxAmount()));
        printer.textCenterLine("", "=");
        printer.keyValueLine(rb.getString("PFR_VREME") + ": ", dateFormat.format(invoiceResponse.sdcDateTime));
        printer.keyValueLine(rb.getString("PFR_BROJ_RACUNA") + ": ", invoiceResponse.invoiceNumber);
        printer.keyValueLine(rb.getString("BROJAC_RACUNA") + ": ", invoiceResponse.invoiceCounter);

        printer.textCenterLine("", "=");
        // Prints the QR code the response supplies, passing the verification URL along with it.
        printer.qrCode(invoiceResponse.verificationQRCode, invoiceResponse.verificationUrl);

        printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");

        // These sections come after the closing banner, so they print below it.
        printOriginalItems(printer);
        printAdvanceLastInvoiceInfo(printer);
        printDiscount(printer);
    }
}
