/*
 * Writes the tax report to a spreadsheet sheet through the base class's addRow and sheet helpers
 * and returns getResult. generate aggregates the range once with ReportByTax, then adds two
 * tables. The first has eight columns per receipt type and tax rate; the second has six columns
 * per tax rate across all types. Each table ends with a merged label cell and totals of base, tax
 * and total.
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.math.BigDecimal;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.system.Context;

public class ReportByTaxXlsx extends ReportXlsx {
    private static final Logger logger = LoggerFactory.getLogger(ReportByTaxXlsx.class);

    public ReportByTaxXlsx(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }

    @Override
    public String getReportName() {
        return rb.getString("REPORT_BY_TAX");
    }

    @Override
    public String getReportNameLatin() {
        return rbLatin.getString("REPORT_BY_TAX");
    }

    /**
     * The header, the two tables and the footer must be written in this order, because every
     * addRow call appends below the previous rows.
     */
    @Override
    public String generate() throws IOException {

        ReportByTax.Data data = new ReportByTax(context).getData(fromDate, toDate);

        printHeader(null, null, rb.getString("REPORT_BY_TAX"), fromDate, toDate, cashier);
        generateTableTransactionTotal(data);
        generateTableTotal(data);
        printFooter();

        return getResult();
    }

    /**
     * Column indexes 4 to 7 hold the rate and the three amounts; those cells get right-aligned or
     * numeric styles, while the text columns keep the default style.
     */
    private void generateTableTransactionTotal(ReportByTax.Data data) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;

        // The merge spans columns 0 to 7, the full width of the eight-column table, so the section
        // title can cover it.
        CellRangeAddress cra = new CellRangeAddress(rowNum, rowNum, 0, 7);
        sheet.addMergedRegion(cra);
        addRow(rb.getString("REPORT_BY_TAX_TRANSACTION_TOTAL")).getCell(0).setCellStyle(cellStyleBold);
        Row row = addRow(
                rb.getString("INVOICE_TYPE"),
                rb.getString("TRANSACTION_TYPE"),
                rb.getString("OZNAKA"),
                rb.getString("NAZIV"),
                rb.getString("STOPA"),
                rb.getString("OSNOVICA"),
                rb.getString("POREZ"),
                rb.getString("UKUPNO"));
        row.getCell(4).setCellStyle(cellStyleRight);
        row.getCell(5).setCellStyle(cellStyleRight);
        row.getCell(6).setCellStyle(cellStyleRight);
        row.getCell(7).setCellStyle(cellStyleRight);
        for (ReportByTax.DataByReceiptType dataByReceiptType : data.getDataByReceiptType()) {
            for (ReportByTax.DataByTaxRate dataByTaxRate : dataByReceiptType.getDataByTaxRate()) {
                // Values go in as numbers, not formatted text. The rate becomes a fraction, so 20
                // is written as 0.2, and the base is total minus tax computed in double.
                row = addRow(dataByReceiptType.getInvoiceType().getDisplayName(rb),
                        dataByReceiptType.getTransactionType().getDisplayName(rb),
                        dataByTaxRate.getLabel(),
                        dataByTaxRate.getCategoryName(),
                        dataByTaxRate.getRate().doubleValue() / 100.0,
                        dataByTaxRate.getTotalAmount().doubleValue() - dataByTaxRate.getTaxAmount().doubleValue(),
                        dataByTaxRate.getTaxAmount().doubleValue(),
                        dataByTaxRate.getTotalAmount().doubleValue());
                row.getCell(4).setCellStyle(cellStylePercent);
                row.getCell(5).setCellStyle(cellStyleAmount);
                row.getCell(6).setCellStyle(cellStyleAmount);
                row.getCell(7).setCellStyle(cellStyleAmount);
                // Running totals stay in BigDecimal and are converted to double only for the final
                // row.
                totalTax = totalTax.add(dataByTaxRate.getTaxAmount());
                totalAmount = totalAmount.add(dataByTaxRate.getTotalAmount());
            }
        }
        // The total label's merge covers columns 0 to 4, the label and its null cells, leaving the
        // three amount columns separate.
        cra = new CellRangeAddress(rowNum, rowNum, 0, 4);
        sheet.addMergedRegion(cra);
        row = addRow(rb.getString("UKUPNO"), null, null, null, null,
                totalAmount.doubleValue() - totalTax.doubleValue(),
                totalTax.doubleValue(),
                totalAmount.doubleValue());
        row.getCell(5).setCellStyle(cellStyleAmount);
        row.getCell(6).setCellStyle(cellStyleAmount);
        row.getCell(7).setCellStyle(cellStyleAmount);
    }

    /**
     * Works the same as the per-type table on the overall per-rate list, so every column index
     * shifts left by two.
     */
    private void generateTableTotal(ReportByTax.Data data) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;

        // The empty row separates this table from the previous one before its title row is merged.
        addRow();
        CellRangeAddress cra = new CellRangeAddress(rowNum, rowNum, 0, 5);
        sheet.addMergedRegion(cra);
        addRow(rb.getString("REPORT_BY_TAX_TOTAL")).getCell(0).setCellStyle(cellStyleBold);
        Row row = addRow(
                rb.getString("OZNAKA"),
                rb.getString("NAZIV"),
                rb.getString("STOPA"),
                rb.getString("OSNOVICA"),
                rb.getString("POREZ"),
                rb.getString("UKUPNO"));
        row.getCell(2).setCellStyle(cellStyleRight);
        row.getCell(3).setCellStyle(cellStyleRight);
        row.getCell(4).setCellStyle(cellStyleRight);
        row.getCell(5).setCellStyle(cellStyleRight);
        for (ReportByTax.DataByTaxRate dataByTaxRate : data.getDataByTaxRate()) {
            row = addRow(dataByTaxRate.getLabel(),
                    dataByTaxRate.getCategoryName(),
                    dataByTaxRate.getRate().doubleValue() / 100.0,
                    dataByTaxRate.getTotalAmount().doubleValue() - dataByTaxRate.getTaxAmount().doubleValue(),
                    dataByTaxRate.getTaxAmount().doubleValue(),
                    dataByTaxRate.getTotalAmount().doubleValue());
            row.getCell(2).setCellStyle(cellStylePercent);
            row.getCell(3).setCellStyle(cellStyleAmount);
            row.getCell(4).setCellStyle(cellStyleAmount);
            row.getCell(5).setCellStyle(cellStyleAmount);
            totalTax = totalTax.add(dataByTaxRate.getTaxAmount());
            totalAmount = totalAmount.add(dataByTaxRate.getTotalAmount());
        }
        // Columns 0 to 2 are merged for the total label, above the base, tax and total cells in 3
        // to 5.
        cra = new CellRangeAddress(rowNum, rowNum, 0, 2);
        sheet.addMergedRegion(cra);
        row = addRow(rb.getString("UKUPNO"), null, null,
                totalAmount.doubleValue() - totalTax.doubleValue(),
                totalTax.doubleValue(),
                totalAmount.doubleValue());
        row.getCell(3).setCellStyle(cellStyleAmount);
        row.getCell(4).setCellStyle(cellStyleAmount);
        row.getCell(5).setCellStyle(cellStyleAmount);
    }
}
