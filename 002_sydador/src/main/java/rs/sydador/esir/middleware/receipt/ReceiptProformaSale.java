/*
 * Lays out a sale proforma as a non-fiscal document from the request, response, bundle and
 * formatters inherited from Receipt. print() brackets the content with non-fiscal banners at the
 * top, middle and after the QR code. In between come the shared header, a type-plus-transaction
 * title, the item table, the amount due, the tax table with total tax, and the SDC time, invoice
 * number and counter. Discount and note come last, and the order of calls is the order on paper.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptProformaSale extends Receipt {
    public ReceiptProformaSale(Context context, InvoicePrintRequest invoicePrintRequest) {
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

        // Called with the four column labels only, without the extra boolean that the refund
        // layouts pass.
        printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"));

        printer.textCenterLine("", "-");
        printer.keyValueLine(rb.getString("ZA_UPLATU") + ": ", decimalFormat.format(invoiceResponse.totalAmount));

        printer.textCenterLine("", "=");
        // The banner alone is printed large with normal spacing; condensed spacing and normal size
        // are restored before the tax table.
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

        // These three values are read from the response that the inherited base holds.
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
