/*
 * Renders the turnover-per-cashier report as a PNG image. generate loads the period summary, then
 * prints the header, one name and amount row per cashier entry, the BigDecimal sum of those
 * amounts and the footer, all between printer.begin and printer.end. It returns the image as
 * Base64. An empty cashier list still yields the header, the rules and a total of zero.
 */
package rs.sydador.esir.middleware.financial;

import static rs.sydador.esir.middleware.printer.Printer.Align.Left;
import static rs.sydador.esir.middleware.printer.Printer.Align.Right;

import java.io.IOException;
import java.math.BigDecimal;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportByCashiersPng extends ReportPng {

	public ReportByCashiersPng(Context context, ReportRequest reportRequest) {
		super(context, reportRequest);
	}

	@Override
	public String getReportName() {
		return rb.getString("REPORT_BY_CASHIERS");
	}

	@Override
	public String generate() throws IOException, PrinterException {
		final Summary summary = storageService.retrieveSummaryForPeriod(fromDate, toDate);
		printer.begin();

		printHeader(summary, rb.getString("REPORT_BY_CASHIERS"), rb.getString("REPORT_BY_CASHIERS"), fromDate, toDate, cashier);
		printer.columns(
				new Printer.Column(rb.getString("KASIR"), 50, Left),
				new Printer.Column(rb.getString("PROMET"), 50, Right));
		printer.textCenterLine("", "-");
		BigDecimal total = BigDecimal.ZERO;
		for (Summary.CashierEntry cashierEntry : summary.totalByCashier) {
			printer.columns(
					new Printer.Column(cashierEntry.name, 50, Left),
					new Printer.Column(decimalFormat.format(cashierEntry.amount), 50, Right));
			// The sum uses the exact amounts, not their formatted text.
			total = total.add(cashierEntry.amount);
		}
		printer.textCenterLine("", "-");
		// The total row switches to a 30/70 split, giving the formatted sum the wider right
		// column.
		printer.columns(
				new Printer.Column(rb.getString("UKUPNO") + ":", 30, Left),
				new Printer.Column(decimalFormat.format(total), 70, Right));
		printer.textCenterLine("", "=");

		printFooter();

		printer.end();
		return printer.getImagePngBase64();
	}

}
