package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptAdvanceRefund extends Receipt {
    public ReceiptAdvanceRefund(Context context, InvoicePrintRequest invoicePrintRequest) {
        super(context, invoicePrintRequest);
    }

    /**
     * Layout of an advance refund slip. Section order and separators follow the fiscal receipt
     * structure, with discount and note printed after the end marker.
     */
    @Override
    public void print(Printer printer) throws PrinterException {
        // SRB: FISKALNI RACUN
        printer.textCenterLine(rb.getString("FISKALNI_RACUN"), "=");

        // SRB: Company TIN, Company name, subsystem name and location, subsystem address and district, buyer information, cashier information, ESIR information
        // ENG: Company TIN, Company name, subsystem name and location, subsystem address and district, buyer information, cashier information, ESIR information
        printHeader(printer);

        // SRB: ESIR ADVANCE INVOICE REFUND
        printer.textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(), "-");

        // SRB: ITEMS
        // ENG: ITEMS
        printer.keyValueLine(rb.getString("ARTIKLI"), " ");
        printer.textCenterLine("", "=");
        // true makes item totals print negated, as amounts leaving the seller on a refund.
        printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"), true);
        printer.textCenterLine("", "-");
        printer.keyValueLine(rb.getString("UKUPAN_IZNOS") + ": ", decimalFormat.format(invoiceResponse.totalAmount));
        printPaymentsLines(printer, invoiceRequest, rb);


        printer.textCenterLine("", "=");
        // SRB: TAX LABEL, TAX NAME, TAX RATE, TAX AMOUNT
        // ENG: TAX LABEL, TAX TYPE, TAX RATE, TAX AMOUNT
        printTaxLines(printer, invoiceResponse, rb.getString("OZNAKA"), rb.getString("IME"), rb.getString("STOPA"), rb.getString("POREZ"));
        printer.textCenterLine("", "-");
        printer.keyValueLine(rb.getString("UKUPAN_IZNOS_POREZA") + ": ", decimalFormat.format(invoiceResponse.getTotalTaxAmountForDisplay()));

        printer.textCenterLine("", "=");

        // sdcDateTime is formatted without a null check, so a response without it fails here.
        printer.keyValueLine(rb.getString("PFR_VREME") + ": ", dateFormat.format(invoiceResponse.sdcDateTime));
        printer.keyValueLine(rb.getString("PFR_BROJ_RACUNA") + ": ", invoiceResponse.invoiceNumber);
        printer.keyValueLine(rb.getString("BROJAC_RACUNA") + ": ", invoiceResponse.invoiceCounter);
        printer.textCenterLine("", "=");

        // verificationQRCode is filled in by Receipt.print before this runs when the response
        // lacks it.
        printer.qrCode(invoiceResponse.verificationQRCode, invoiceResponse.verificationUrl);

        printer.textCenterLine(rb.getString("KRAJ_FISKALNOG_RACUNA"), "=");

        // Discount and note come after the end-of-fiscal-receipt marker, outside the fiscal part.
        printDiscount(printer);
        printNote(printer);
    }
}
