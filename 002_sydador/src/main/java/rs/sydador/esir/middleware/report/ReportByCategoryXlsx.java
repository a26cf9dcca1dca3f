/*
 * Writes an Excel report of sales grouped by category. For each category from ReportByCategory it
 * adds a bold title row, a column heading row, one row per article and a subtotal row, and at the
 * end a grand total row across all categories. Rows go through the inherited addRow, and each
 * merged region is registered on rowNum just before the row it covers is added. printFooter
 * finishes the sheet and getResult returns it.
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.SQLException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.database.UiDb;
import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportByCategoryXlsx extends ReportXlsx {

    private static final Logger logger = LoggerFactory.getLogger(ReportByCategoryXlsx.class);
    private final UiDb uiDb;

    public ReportByCategoryXlsx(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
        uiDb = context.uiDb;
    }

    @Override
    public String getReportName() {
        return rb.getString("REPORT_BY_CATEGORY");
    }

    @Override
    public String getReportNameLatin() {
        return rbLatin.getString("REPORT_BY_CATEGORY");
    }

    @Override
    public String generate() throws IOException, SQLException, PrinterException {
        // Category data for the whole requested range is loaded before anything is written, so if
        // this query throws, printHeader never runs.
        ReportByCategory.Data data = new ReportByCategory(context).getData(fromDate, toDate);

        // The grand total builds up over every article of every category in BigDecimal, and it is
        // turned into a double only when it goes into the cell.
        BigDecimal totalTotalAmount = BigDecimal.ZERO;
        printHeader(null, null, rb.getString("REPORT_BY_CATEGORY"), fromDate, toDate, cashier);

        // foreach category
        for (ReportByCategory.CategoryEntry d : data) {
            // An empty category path falls back to the BEZ_KATEGORIJE resource string, so the
            // title row never ends with just the label and a colon.
            String categoryName = !d.categoryPath.isEmpty() ? d.categoryPath : rb.getString("BEZ_KATEGORIJE");
            // The merge is set at the current rowNum before addRow runs, so it joins columns 0 to
            // 8 of the category title row added next.
            sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, 0, 8));
            addRow(rb.getString("KATEGORIJA") + ": " + categoryName).getCell(0).setCellStyle(cellStyleBold);
            Row row = addRow(rb.getString("SIFRA"), rb.getString("BARKOD"), rb.getString("NAZIV"),
                    rb.getString("CENA"), rb.getString("KOLICINA"), rb.getString("UKUPNO"), rb.getString("OZNAKA"),
                    rb.getString("STOPA"));
            // Columns 3, 4, 5 and 7 hold price, quantity, amount and rate, so their headings are
            // right aligned to sit over the numbers.
            row.getCell(3).setCellStyle(cellStyleRight);
            row.getCell(4).setCellStyle(cellStyleRight);
            row.getCell(5).setCellStyle(cellStyleRight);
            row.getCell(7).setCellStyle(cellStyleRight);
            BigDecimal totalAmount = BigDecimal.ZERO;

            // foreach article
            for (ReportByCategory.ArticleEntry articleEntry : d.getArticles()) {
                // Article values go in as doubles in the same column order as the heading row. The
                // tax rate is divided by 100 for the percent style, so a rate of 20 is stored as
                // 0.2, and a null rate is passed through as null.
                row = addRow(
                        articleEntry.plu,
                        articleEntry.gtin,
                        articleEntry.name,
                        articleEntry.unitPrice.doubleValue(),
                        articleEntry.totalQuantity.doubleValue(),
                        articleEntry.getAmount().doubleValue(),
                        articleEntry.label,
                        articleEntry.taxRate != null ? articleEntry.taxRate.doubleValue() / 100.0 : null);
                row.getCell(3).setCellStyle(cellStyleAmount);
                row.getCell(4).setCellStyle(cellStyleAmount);
                row.getCell(5).setCellStyle(cellStyleAmount);
                row.getCell(7).setCellStyle(cellStylePercent);

                // Each article's amount adds to both the category subtotal and the grand total.
                // For a category with amounts 30 and 70, the subtotal row shows 100.
                totalAmount = totalAmount.add(articleEntry.getAmount());
                totalTotalAmount = totalTotalAmount.add(articleEntry.getAmount());
            }

            // total
            sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, 0, 4));
            // The empty strings pad columns 1 to 4, which the merge above covers, so the subtotal
            // lands in column 5 under the UKUPNO heading. The following addRow("") leaves a blank
            // spacer row.
            row = addRow(rb.getString("UKUPNO") + ":", "", "", "", "", totalAmount.doubleValue(), "", "");
            row.getCell(0).setCellStyle(cellStyleRightBold);
            row.getCell(5).setCellStyle(cellStyleAmount);
            addRow("");
        }

        // total total
        addRow("");
        // Columns 0 to 4 of the grand total row are merged in the same way as the subtotal rows,
        // so the amount again falls in column 5.
        sheet.addMergedRegion(new CellRangeAddress(rowNum, rowNum, 0, 4));
        Row totalRow = addRow(rb.getString("UKUPAN_PROMET") + ":", "", "", "", "", totalTotalAmount.doubleValue(), "",
                "");
        totalRow.getCell(0).setCellStyle(cellStyleRightBold);
        totalRow.getCell(5).setCellStyle(cellStyleAmount);
        printFooter();
        return getResult();
    }
}
