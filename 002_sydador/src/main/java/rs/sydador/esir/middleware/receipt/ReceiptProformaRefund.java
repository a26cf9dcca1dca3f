/*
 * Lays out a refund proforma as a non-fiscal document, using the request, response, bundle and
 * formatters inherited from Receipt. print() writes the non-fiscal banner and the shared header,
 * then a title of invoice type plus transaction type and the item table. The amount due, a second
 * banner, the tax table and total tax follow. After the SDC time, invoice number, counter, QR code
 * and closing banner come the discount and note sections, and the order of calls is the order on
 * paper.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptProformaRefund extends Receipt {
    public ReceiptProformaRefund(Context context, InvoicePrintRequest invoicePrintRequest) {
        super(context, invoicePrintRequest);
    }

    @Override
    public void print(Printer printer) throws PrinterException {
        printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");

        printHeader(printer);

        // The invoice type is uppercased with Locale.ROOT and the transaction type with the
        // default locale, joined by one space.
        printer.textCenterLine(
                invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) +
                        " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(),
                "-");

        printer.keyValueLine(rb.getString("ARTIKLI"), " ");
        printer.textCenterLine("", "=");

        // As in ReceiptTrainingRefund, this call passes true as the extra argument, which
        // ReceiptProformaSale leaves out.
        printItemsLines(printer, invoiceRequest,
                rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"),
                true);

        printer.textCenterLine("", "-");

        printer.keyValueLine(rb.getString("ZA_UPLATU") + ": ", decimalFormat.format(invoiceResponse.totalAmount));

        printer.textCenterLine("", "=");
        // Large size and normal spacing apply only to the middle banner; size and condensed
        // spacing are set back right after, so the tax table prints condensed.
        printer.setFontSizeLarge();
        printer.setLetterSpacingNormal();
        printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), " ");
        printer.setFontSizeNormal();
        printer.setLetterSpacingCondensed();

        printer.textCenterLine("", "=");
        printTaxLines(printer, invoiceResponse,
                rb.getString("OZNAKA"), rb.getString("IME"), rb.getString("STOPA"), rb.getString("POREZ"));

        printer.textCenterLine("", "-");
        printer.keyValueLine(rb.getString("UKUPAN_IZNOS_POREZA") + ": ",
                decimalFormat.format(invoiceResponse.getTotalTaxAmountForDisplay()));

        printer.textCenterLine("", "=");
        // SDC time, invoice number and counter come from the response, not the request.
        printer.keyValueLine(rb.getString("PFR_VREME") + ": ", dateFormat.format(invoiceResponse.sdcDateTime));
        printer.keyValueLine(rb.getString("PFR_BROJ_RACUNA") + ": ", invoiceResponse.invoiceNumber);
        printer.keyValueLine(rb.getString("BROJAC_RACUNA") + ": ", invoiceResponse.invoiceCounter);

        printer.textCenterLine("", "=");
        printer.qrCode(invoiceResponse.verificationQRCode, invoiceResponse.verificationUrl);
        printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");

        printDiscount(printer);
        printNote(printer);
    }
}
