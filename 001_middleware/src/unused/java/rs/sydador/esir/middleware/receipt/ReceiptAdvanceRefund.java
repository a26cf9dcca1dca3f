/*
 * Lays out the refund receipt for an advance invoice by calling the Receipt helpers in a fixed
 * order: title, header, items, total, payments, tax table, fiscal data, QR code, end marker and
 * then the discount block.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

/**
 * Advance refund invoice journal.
 */
public class ReceiptAdvanceRefund extends Receipt {

    /**
     * Advance refund invoice journal.
     *
     * @param context Context.
     * @param invoicePrintRequest Invoice print request.
     */
    public ReceiptAdvanceRefund(Context context, InvoicePrintRequest invoicePrintRequest) {
        super(context, invoicePrintRequest);
    }

    public void print(Printer printer) throws PrinterException {
        printer.textCenterLine(rb.getString("FISKALNI_RACUN"), "=");

        printHeader(printer);

        // The title is built from the localized invoice type and transaction type names in upper
        // case, centred in a dash fill.
        printer.textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " +
                (invoiceRequest.parseTransactionType().getDisplayName(rb)).toUpperCase(), "-");

        printer.keyValueLine(rb.getString("ARTIKLI"), " ");

        printer.textCenterLine("", "=");
        // Item totals are printed negated (the true flag), while the overall total below prints
        // invoiceResponse.totalAmount as given.
        printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"), true);
        printer.textCenterLine("", "-");
        printer.keyValueLine(rb.getString("UKUPAN_IZNOS") + ": ", decimalFormat.format(invoiceResponse.totalAmount));

        printPaymentsLines(printer, invoiceRequest, rb);

        printer.textCenterLine("", "=");
        printTaxLines(printer, invoiceResponse, rb.getString("OZNAKA"), rb.getString("IME"), rb.getString("STOPA"), rb.getString("POREZ"));
        printer.textCenterLine("", "-");
        printer.keyValueLine(rb.getString("UKUPAN_IZNOS_POREZA") + ": ", decimalFormat.format(invoiceResponse.getTotalTaxAmount()));
        printer.textCenterLine("", "=");

        // sdcDateTime is formatted with no null check, so the response must carry it.
        printer.keyValueLine(rb.getString("PFR_VREME") + ": ", dateFormat.format(invoiceResponse.sdcDateTime));
        printer.keyValueLine(rb.getString("PFR_BROJ_RACUNA") + ": ", invoiceResponse.invoiceNumber);
        printer.keyValueLine(rb.getString("BROJAC_RACUNA") + ": ", invoiceResponse.invoiceCounter);

        printer.textCenterLine("", "=");
        // verificationQRCode has already been filled by Receipt.print when the response lacked
        // one.
        printer.qrCode(invoiceResponse.verificationQRCode, invoiceResponse.verificationUrl);
        printer.textCenterLine(rb.getString("KRAJ_FISKALNOG_RACUNA"), "=");

        // Printed after the end marker; it writes nothing when the discount or its amount is
        // missing.
        printDiscount(printer);
    }
}
