/*
 * Writes the turnover-per-cashier report as spreadsheet rows. generate loads the period summary,
 * then appends the header, a caption row, one row per cashier with the amount as a number, a total
 * row and the footer, and returns what getResult produces.
 */
package rs.sydador.esir.middleware.financial;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Row;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportByCashiersXlsx extends ReportXlsx {

	public ReportByCashiersXlsx(Context context, ReportRequest reportRequest) {
		super(context, reportRequest);
	}

	@Override
	public String getReportName() {
		return rb.getString("REPORT_BY_CASHIERS");
	}

	@Override
	public String generate() throws IOException, PrinterException {
		final Summary summary = storageService.retrieveSummaryForPeriod(fromDate, toDate);

		printHeader(summary, rb.getString("REPORT_BY_CASHIERS"), rb.getString("REPORT_BY_CASHIERS"), fromDate, toDate, cashier);
		Row row = addRow(
				rb.getString("KASIR"),
				rb.getString("PROMET")
		);
		// Column 1 holds the amounts, so its caption is right-aligned, and each value and the
		// total use the amount style.
		row.getCell(1).setCellStyle(cellStyleRight);
		BigDecimal total = BigDecimal.ZERO;
		for (Summary.CashierEntry cashierEntry : summary.totalByCashier) {
			row = addRow(cashierEntry.name, cashierEntry.amount.doubleValue());
			row.getCell(1).setCellStyle(cellStyleAmount);
			total = total.add(cashierEntry.amount);
		}
		// The total is added from the BigDecimal amounts and converted to double only when it is
		// written.
		row = addRow(rb.getString("UKUPNO"), total.doubleValue());
		row.getCell(1).setCellStyle(cellStyleAmount);

		printFooter();
		return getResult();
	}

}
