/*
 * Prints a copy of a sale receipt with the same sections as the fiscal sale receipt, but opened
 * and closed with NIJE_FISKALNI_RACUN banners, and that text is also printed large between the
 * payments and the tax table. Labels come from the inherited bundle rb, items and payments from
 * invoiceRequest, and totals, tax lines, PFR time, number, counter and QR data from
 * invoiceResponse. Each call writes immediately, so a PrinterException leaves a partly printed
 * receipt.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptCopySale extends Receipt {

	public ReceiptCopySale(final Context context, final InvoicePrintRequest invoicePrintRequest) {
		super(context, invoicePrintRequest);
	}

	@Override
	public void print(final Printer printer) throws PrinterException {

		printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");

		printHeader(printer);

		printer.textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(), "-");

		printer.keyValueLine(rb.getString("ARTIKLI"), " ");
		printer.textCenterLine("", "=");

		printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"));

		printer.textCenterLine("", "-");
		printer.keyValueLine(rb.getString("UKUPAN_IZNOS") + ": ", decimalFormat.format(invoiceResponse.totalAmount));

		printPaymentsLines(printer, invoiceRequest, rb);
		printer.textCenterLine("", "=");

		// Large size and normal spacing apply only to the next line, and normal size and condensed
		// spacing are set straight after so later sections print in the usual style.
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

		printer.qrCode(invoiceResponse.verificationQRCode, invoiceResponse.verificationUrl);


		printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");

		// After the closing banner it appends original items, advance last-invoice info and the
		// discount in that order, the widest set of trailers among these receipts.
		printOriginalItems(printer);
		printAdvanceLastInvoiceInfo(printer);
		printDiscount(printer);
	}

}
