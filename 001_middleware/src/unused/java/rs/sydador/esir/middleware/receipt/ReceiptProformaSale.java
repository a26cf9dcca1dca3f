/*
 * Prints a non-fiscal proforma sale receipt between NIJE_FISKALNI_RACUN banners: header, type
 * title, item lines, a ZA_UPLATU total without payment lines, a large NIJE_FISKALNI_RACUN mark,
 * tax table and tax total, PFR time, number and counter, and the QR code. Text comes from the
 * inherited bundle rb, and values come from the inherited invoiceRequest and invoiceResponse. Each
 * call prints at once, so a PrinterException leaves the receipt cut short.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptProformaSale extends Receipt {

	public ReceiptProformaSale(final Context context, final InvoicePrintRequest invoicePrintRequest) {
		super(context, invoicePrintRequest);
	}

	@Override
	public void print(final Printer printer) throws PrinterException {
		printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");

		printHeader(printer);

		printer.textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(), "-");

		printer.keyValueLine(rb.getString("ARTIKLI"), " ");
		printer.textCenterLine("", "=");

		// Uses the item-line overload without the refund flag.
		printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"));

		printer.textCenterLine("", "-");
		printer.keyValueLine(rb.getString("ZA_UPLATU") + ": ", decimalFormat.format(invoiceResponse.totalAmount));

		printer.textCenterLine("", "=");

		// The font and spacing calls bracket one line, and after it normal size and condensed
		// spacing are set so later sections are not printed large.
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

		// Only the discount is printed after the closing banner.
		printDiscount(printer);

	}

}
