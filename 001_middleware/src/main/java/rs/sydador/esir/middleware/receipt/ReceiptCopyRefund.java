/*
 * Prints a copy of a refund receipt framed by NIJE_FISKALNI_RACUN banners instead of the fiscal
 * banner, using the fiscal receipts' section order with extra copy markings. All data comes from
 * fields inherited from Receipt: rb for labels, invoiceRequest for types, items and payments, and
 * invoiceResponse for totals, taxes, PFR fields and the QR code. A PrinterException from any step
 * stops the printout at that point.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptCopyRefund extends Receipt {

	public ReceiptCopyRefund(final Context context, final InvoicePrintRequest invoicePrintRequest) {
		super(context, invoicePrintRequest);
	}

	@Override
	public void print(final Printer printer) throws PrinterException {

		printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");

		printHeader(printer);

		printer.textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(), "-");

		printer.keyValueLine(rb.getString("ARTIKLI"), " ");
		printer.textCenterLine("", "=");

		// Uses the printItemsLines overload with a trailing true, which the refund receipts pass
		// and the sale receipts omit.
		printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"), true);

		printer.textCenterLine("", "-");
		printer.keyValueLine(rb.getString("UKUPAN_IZNOS") + ": ", decimalFormat.format(invoiceResponse.totalAmount));

		printPaymentsLines(printer, invoiceRequest, rb);
		printer.textCenterLine("", "=");

		// The mid-receipt NIJE_FISKALNI_RACUN line is printed large with normal spacing, and the
		// two calls after it set normal size and condensed spacing so the tax section does not
		// keep the large style.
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
		printer.textLine("");

		// Prints the POTPIS_KUPCA label followed by a fixed underscore field, centred with the
		// single-argument textCenterLine after the blank line that follows the QR code.
		printer.textCenterLine(rb.getString("POTPIS_KUPCA") + ": ______________________");

		printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");
		printDiscount(printer);
	}

}
