/*
 * Prints a non-fiscal proforma refund receipt framed by NIJE_FISKALNI_RACUN banners, following the
 * copy receipts' layout but showing the total under ZA_UPLATU and printing no payment lines.
 * Labels come from the inherited bundle rb, the title and items from invoiceRequest, and the
 * total, taxes, PFR fields and QR data from invoiceResponse. Steps run in sequence, and a
 * PrinterException stops the remainder.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptProformaRefund extends Receipt {

	public ReceiptProformaRefund(final Context context, final InvoicePrintRequest invoicePrintRequest) {
		super(context, invoicePrintRequest);
	}

	@Override
	public void print(final Printer printer) throws PrinterException {
		printer.textCenterLine(rb.getString("NIJE_FISKALNI_RACUN"), "=");

		printHeader(printer);

		printer.textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(), "-");

		printer.keyValueLine(rb.getString("ARTIKLI"), " ");
		printer.textCenterLine("", "=");

		// Refund item lines pass true, as the other refund receipts do.
		printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"), true);

		printer.textCenterLine("", "-");
		// The total is labelled ZA_UPLATU rather than UKUPAN_IZNOS, and no printPaymentsLines call
		// follows it.
		printer.keyValueLine(rb.getString("ZA_UPLATU") + ": ", decimalFormat.format(invoiceResponse.totalAmount));

		printer.textCenterLine("", "=");

		// Prints a large, normally spaced NIJE_FISKALNI_RACUN line, then sets normal size and
		// condensed spacing right after it so the tax table keeps the standard style.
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

		printDiscount(printer);

	}

}
