/*
 * Lays out a training refund as a non-fiscal document from the request, response, bundle and
 * formatters inherited from Receipt. print() prints non-fiscal banners at the top, middle and
 * after the QR code. Between them come the shared header, a type-plus-transaction title, and the
 * items with the extra true flag. Then the total amount with the payment lines, the tax table and
 * total tax, and the SDC time, invoice number and counter. Discount and note are printed last.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptTrainingRefund extends Receipt {
    public ReceiptTrainingRefund(Context context, InvoicePrintRequest invoicePrintRequest) {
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

        // True is passed as the extra argument, the same as in ReceiptProformaRefund.
        printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"), true);

        printer.textCenterLine("", "-");
        // Proforma layouts print ZA_UPLATU here; the training layouts print UKUPAN_IZNOS followed
        // by the request's payment lines.
        printer.keyValueLine(rb.getString("UKUPAN_IZNOS") + ": ", decimalFormat.format(invoiceResponse.totalAmount));
        printPaymentsLines(printer, invoiceRequest, rb);

        printer.textCenterLine("", "=");
        // The middle banner alone is large with normal spacing; condensed spacing and normal size
        // are set back so the tax table below keeps its style.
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

        printDiscount(printer);
        printNote(printer);
    }
}
