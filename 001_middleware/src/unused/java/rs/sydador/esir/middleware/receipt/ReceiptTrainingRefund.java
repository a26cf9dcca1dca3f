/*
 * Prints a non-fiscal training refund receipt with NIJE_FISKALNI_RACUN banners at both ends,
 * header, type title, refund item lines, UKUPAN_IZNOS total and payment lines, a large
 * NIJE_FISKALNI_RACUN mark, tax table and total, PFR fields and QR code. Its sequence matches
 * ReceiptCopyRefund except that it has no blank line or POTPIS_KUPCA line after the QR code. All
 * values are inherited Receipt state, and a PrinterException aborts the rest.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptTrainingRefund extends Receipt {


	public ReceiptTrainingRefund(final Context context, final InvoicePrintRequest invoicePrintRequest) {
		super(context, invoicePrintRequest);
	}

	@Override
	public void print(final Printer printer) throws PrinterException {

		printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");

		printHeader(printer);

		printer.textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(), "-");

		printer.keyValueLine(rb.getString("ARTIKLI"), " ");
		printer.textCenterLine("", "=");

		// The true flag selects the refund item-line overload.
		printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"), true);

		printer.textCenterLine("", "-");
		printer.keyValueLine(rb.getString("UKUPAN_IZNOS") + ": ", decimalFormat.format(invoiceResponse.totalAmount));

		printPaymentsLines(printer, invoiceRequest, rb);

		printer.textCenterLine("", "=");

		// Sets large size and normal spacing for the single mark line, then sets normal size and
		// condensed spacing again so the tax table and PFR fields print in the standard style.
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

		// The discount is the only trailer, printed after the closing NIJE_FISKALNI_RACUN banner.
		printDiscount(printer);


	}

}
