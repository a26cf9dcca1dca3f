/*
 * Prints a fiscal receipt for an advance sale by driving a Printer through a fixed sequence of
 * sections, all built from state inherited from Receipt: the bundle rb, invoiceRequest,
 * invoiceResponse and the decimal and date formatters. Labels come from rb keys, and amounts,
 * times and numbers come from invoiceResponse, so that response must be set before print runs.
 * Printing is strictly sequential, and a PrinterException from any call ends the method with the
 * rest unprinted.
 */
package rs.sydador.esir.middleware.receipt;

import java.util.Locale;

import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReceiptAdvanceSale extends Receipt {

	/**
	 * Only forwards to Receipt, because this class adds no fields of its own.
	 */
	public ReceiptAdvanceSale(final Context context, final InvoicePrintRequest invoicePrintRequest) {
		super(context, invoicePrintRequest);
	}

	@Override
	public void print(final Printer printer) throws PrinterException {

		printer.textCenterLine(rb.getString("FISKALNI_RACUN"), "=");

		printHeader(printer);

		// The title joins the display names of the request's invoice type and transaction type,
		// upper-cased and separated by one space.
		printer.textCenterLine(invoiceRequest.parseInvoiceType().getDisplayName(rb).toUpperCase(Locale.ROOT) + " " + invoiceRequest.parseTransactionType().getDisplayName(rb).toUpperCase(), "-");

		printer.keyValueLine(rb.getString("ARTIKLI"), " ");
		printer.textCenterLine("", "=");

		printItemsLines(printer, invoiceRequest, rb.getString("NAZIV"), rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"));

		printer.textCenterLine("", "-");
		printer.keyValueLine(rb.getString("UKUPAN_IZNOS") + ": ", decimalFormat.format(invoiceResponse.totalAmount));

		printPaymentsLines(printer, invoiceRequest, rb);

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

		printer.textCenterLine(rb.getString("KRAJ_FISKALNOG_RACUNA"), "=");

		// Original items and the discount are printed after the KRAJ_FISKALNOG_RACUNA closing
		// banner, so they fall outside the framed fiscal section.
		printOriginalItems(printer);

		printDiscount(printer);
	}
}
