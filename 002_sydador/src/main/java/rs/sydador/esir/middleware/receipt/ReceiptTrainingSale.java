/*
 * Lays out a training sale as a non-fiscal document from the request, response, bundle and
 * formatters inherited from Receipt. print() prints non-fiscal banners at the top, middle and
 * after the QR code. Between them come the shared header, a type-plus-transaction title, the items
 * without the extra flag, and the total amount with payment lines. The tax table, total tax, SDC
 * time, invoice number and counter follow. Original items, advance details, discount and note come
 * last.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptTrainingSale extends Receipt {
    public ReceiptTrainingSale(Context context, InvoicePrintRequest invoicePrintRequest) {
        super(context, invoicePrintRequest);
    }

    @Override
    public void print(Printer printer) throws PrinterException {
        printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");
        printHeader(printer);

        // The invoice type is uppercased with Locale.ROOT and the transaction type with the
        // default locale.
        printer.textCenterLine(
                invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) +
                        " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(),
                "-");

        printer.keyValueLine(rb.getString("ARTIKLI"), " ");
        printer.textCenterLine("", "=");

        // The form without the extra boolean, as in ReceiptProformaSale.
        printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"));

        printer.textCenterLine("", "-");
        printer.keyValueLine(rb.getString("UKUPAN_IZNOS") + ": ", decimalFormat.format(invoiceResponse.totalAmount));
        printPaymentsLines(printer, invoiceRequest, rb);

        printer.textCenterLine("", "=");
        // Only the middle banner is large with normal spacing; the settings are restored at once
        // for the tax table.
        printer.setFontSizeLarge();
        printer.setLetterSpacingNormal();
        printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), " ");
        printer.setFontSizeNormal();
        printer.setLetterSpacingCondensed();

        printer.textCenterLine("", "=");
        printTaxLines(printer, invoiceResponse, rb.getString("OZNAKA"), rb.getString("IME"), rb.getString("STOPA"), rb.getString("POREZ"));

        printer.textCenterLine("", "-");
        printer.keyValueLine(rb.getString("UKUPAN_IZNOS_POREZA") + ": ",
                decimalFormat.format(invoiceResponse.getTotalTaxAmountForDisplay()));
        printer.textCenterLine("", "=");

        printer.keyValueLine(rb.getString("PFR_VREME") + ": ", dateFormat.format(invoiceResponse.sdcDateTime));
        printer.keyValueLine(rb.getString("PFR_BROJ_RACUNA") + ": ", invoiceResponse.invoiceNumber);
        printer.keyValueLine(rb.getString("BROJAC_RACUNA") + ": ", invoiceResponse.invoiceCounter);

        printer.textCenterLine("", "=");
        printer.qrCode(invoiceResponse.verificationQRCode, invoiceResponse.verificationUrl);
        printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");

        // Of the proforma and training layouts, only the training sale calls printOriginalItems
        // and printAdvanceLastInvoiceInfo, after the closing banner and before discount and note.
        printOriginalItems(printer);
        printAdvanceLastInvoiceInfo(printer);
        printDiscount(printer);
        printNote(printer);
    }
}
