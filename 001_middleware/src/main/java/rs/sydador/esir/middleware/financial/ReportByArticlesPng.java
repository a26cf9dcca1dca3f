/*
 * Renders the by-article sales report as a PNG image. generate loads the period summary from
 * storage, prints the regular article table and, only when advance-payment entries exist, a second
 * table for them, then the footer, and returns the printer's image as Base64. printer.begin comes
 * before every print call and printer.end before the image is read. Each table sums its own
 * entries into the total shown under its rows.
 */
package rs.sydador.esir.middleware.financial;

import static rs.sydador.esir.middleware.printer.Printer.Align.Left;
import static rs.sydador.esir.middleware.printer.Printer.Align.Right;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.List;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ReportByArticlesPng extends ReportPng {
	public ReportByArticlesPng(Context context, ReportRequest reportRequest) {
		super(context, reportRequest);
	}

	@Override
	public String getReportName() {
		return rb.getString("REPORT_BY_ARTICLES");
	}

	@Override
	public String generate() throws IOException, PrinterException {
		final Summary summary = storageService.retrieveSummaryForPeriod(fromDate, toDate);
		printer.begin();
		generateTable(summary, summary.totalByArticle, rb.getString("REPORT_BY_ARTICLES"), true);
		// The second table and its blank separator line are skipped when the advance list is
		// empty. That table passes false for includeReportHeader, where the first passes true.
		if (summary.totalByArticleAdvance.size() > 0) {
			printer.textLine("");
			generateTable(summary, summary.totalByArticleAdvance, rb.getString("REPORT_BY_ARTICLES_ADVANCE"), false);
		}
		printFooter();
		printer.end();
		return printer.getImagePngBase64();
	}

	private void generateTable(
			Summary summary,
			List<Summary.ArticleEntry> totalByArticle,
			String reportTitle,
			boolean includeReportHeader)
			throws PrinterException {
		// The same reportTitle fills both title arguments of printHeader.
		printHeader(summary, reportTitle, reportTitle, fromDate, toDate, cashier, includeReportHeader);
		// The item rows reuse this 20/35/45 split so that quantities and amounts sit under their
		// captions.
		printer.columns(
				new Printer.Column(rb.getString("NAZIV"), 20, Left),
				new Printer.Column(rb.getString("KOLICINA"), 35, Right),
				new Printer.Column(rb.getString("PROMET"), 45, Right));
		printer.textCenterLine("", "-");
		BigDecimal total = BigDecimal.ZERO;
		for (Summary.ArticleEntry articleEntry : totalByArticle) {
			// Each article takes two printed lines: a name line, then a quantity and amount line.
			// The name is the optional GTIN, then the article name, then the tax label in
			// parentheses, with the PLU in brackets in front only when it is non-empty. For
			// example, plu 12, gtin 860, name Milk and label A give [12] 860 Milk (A).
			String name = (articleEntry.gtin != null ? articleEntry.gtin + " " : "")
					+ articleEntry.articleName
					+ " (" + articleEntry.taxLabel + ")";
			if (!Utils.isNullOrEmpty(articleEntry.plu)) {
				name = "[" + articleEntry.plu + "] " + name;
			}
			printer.textLine(name);
			printer.columns(
					new Printer.Column("", 20, Left),
					new Printer.Column(decimalFormatQty.format(articleEntry.quantity), 35, Right),
					new Printer.Column(decimalFormat.format(articleEntry.amount), 45, Right));
			// The total is added from the exact BigDecimal amounts, not from the two-decimal text,
			// so display rounding does not change it.
			total = total.add(articleEntry.amount);
		}
		printer.textCenterLine("", "-");
		printer.columns(
				new Printer.Column(rb.getString("UKUPNO") + ":", 30, Left),
				new Printer.Column(decimalFormat.format(total), 70, Right));
		printer.textCenterLine("", "=");
	}


}
