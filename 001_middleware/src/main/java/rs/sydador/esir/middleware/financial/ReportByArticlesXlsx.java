/*
 * Writes the by-article sales report as spreadsheet rows. generate loads the period summary,
 * writes the regular article table and, only when advance-payment entries exist, an empty row
 * followed by a second table for them, then the footer, and returns what getResult produces. Rows
 * are appended in call order, so each table's header, captions, item rows and total follow one
 * another.
 */
package rs.sydador.esir.middleware.financial;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import org.apache.poi.ss.usermodel.Row;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportByArticlesXlsx extends ReportXlsx {

	public ReportByArticlesXlsx(Context context, ReportRequest reportRequest) {
		super(context, reportRequest);
	}

	@Override
	public String getReportName() {
		return rb.getString("REPORT_BY_ARTICLES");
	}

	@Override
	public String generate() throws IOException, PrinterException {
		final Summary summary = storageService.retrieveSummaryForPeriod(fromDate, toDate);
		generateTable(summary, summary.totalByArticle, rb.getString("REPORT_BY_ARTICLES"), true);
		if (summary.totalByArticleAdvance.size() > 0) {
			addRow();
			generateTable(summary, summary.totalByArticleAdvance, rb.getString("REPORT_BY_ARTICLES_ADVANCE"), false);
		}
		printFooter();
		return getResult();
	}

	private void generateTable(Summary summary, List<Summary.ArticleEntry> totalByArticle,
							   String reportTitle, boolean includeReportHeader) {
		printHeader(summary, reportTitle, reportTitle, fromDate, toDate, cashier, includeReportHeader);

		// In the caption row, cells 3 and 4 (quantity and turnover) are right-aligned so they sit
		// over the numeric columns below.
		Row row = addRow(
				rb.getString("SIFRA"),
				rb.getString("BARKOD"),
				rb.getString("NAZIV"),
				rb.getString("KOLICINA_DUGACKO"),
				rb.getString("PROMET")
		);
		row.getCell(3).setCellStyle(cellStyleRight);
		row.getCell(4).setCellStyle(cellStyleRight);

		BigDecimal total = BigDecimal.ZERO;
		for (Summary.ArticleEntry articleEntry : totalByArticle) {
			// Code and barcode get their own columns, and the tax label is not written. Quantity
			// and amount are written as doubles so the cells hold numbers, while the total is
			// still added from the BigDecimal amounts.
			row = addRow(
					articleEntry.plu,
					articleEntry.gtin,
					articleEntry.articleName,
					articleEntry.quantity.doubleValue(),
					articleEntry.amount.doubleValue()
			);
			row.getCell(3).setCellStyle(cellStyleQty);
			row.getCell(4).setCellStyle(cellStyleAmount);
			total = total.add(articleEntry.amount);
		}
		// The total row puts its caption in the first column, leaves the three middle cells null,
		// and places the sum in column 4 under the amounts.
		row = addRow(rb.getString("UKUPNO"), null, null, null, total.doubleValue());
		row.getCell(4).setCellStyle(cellStyleAmount);
	}

}
