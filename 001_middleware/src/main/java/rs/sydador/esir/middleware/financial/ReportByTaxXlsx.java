/*
 * Writes the tax report into the spreadsheet managed by ReportXlsx and returns whatever getResult
 * produces. generate builds ReportByTaxData for the requested range. It then appends, in order,
 * the header, a table with one row per receipt type and tax rate, a blank row, a table of per-rate
 * totals, and the footer. Amounts are written as doubles with the amount style, and rates as
 * fractions with the percent style; the base column is gross minus tax. Sections are placed
 * through the inherited rowNum counter, so their order in generate is their order on the sheet.
 */
package rs.sydador.esir.middleware.financial;

import java.io.IOException;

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
    public String generate() throws IOException {

        ReportByTaxData data = new ReportByTaxData(context, fromDate, toDate);

        printHeader(null, null, rb.getString("REPORT_BY_TAX"), fromDate, toDate, cashier);

        generateTableTransactionTotal(data);

        generateTableTotal(data);

        printFooter();

        return getResult();

    }

    private void generateTableTransactionTotal(ReportByTaxData data) {

        // The region is registered on the current rowNum before addRow writes the title, so the
        // bold title spans all eight table columns.
        CellRangeAddress cra = new CellRangeAddress(rowNum, rowNum, 0, 7);
        sheet.addMergedRegion(cra);
        addRow(rb.getString("REPORT_BY_TAX_TRANSACTION_TOTAL")).getCell(0).setCellStyle(cellStyleBold);

        // Eight columns: invoice type, transaction type, label, category name, rate, base, tax and
        // gross. Header cells 4 to 7 are right aligned to sit over the numbers.
        Row row = addRow(rb.getString("INVOICE_TYPE"), rb.getString("TRANSACTION_TYPE"), rb.getString("OZNAKA"), rb.getString("NAZIV"), rb.getString("STOPA"), rb.getString("OSNOVICA"), rb.getString("POREZ"), rb.getString("UKUPNO"));
        row.getCell(4).setCellStyle(cellStyleRight);
        row.getCell(5).setCellStyle(cellStyleRight);
        row.getCell(6).setCellStyle(cellStyleRight);
        row.getCell(7).setCellStyle(cellStyleRight);

        for (ReportByTaxData.DataByReceiptType dataByReceiptType : data.getDataByReceiptType()) {
            for (ReportByTaxData.DataByTaxRate dataByTaxRate : dataByReceiptType.getDataByTaxRate()) {
                // The rate is divided by 100 because the cell uses a percent format
                row = addRow(dataByReceiptType.getInvoiceType().getDisplayName(rb), dataByReceiptType.getTransactionType().getDisplayName(rb), dataByTaxRate.getLabel(), dataByTaxRate.getCategoryName(),
                        dataByTaxRate.getRate().doubleValue() / 100.0, dataByTaxRate.getTotalAmount().doubleValue() - dataByTaxRate.getTaxAmount().doubleValue(), dataByTaxRate.getTaxAmount().doubleValue(),
                        dataByTaxRate.getTotalAmount().doubleValue());
                // Styles are set per cell after writing: column 4 gets the percent style, columns
                // 5 to 7 the amount style. Example: rate 20, gross 120 and tax 20 are written as
                // 0.2, 100.0, 20.0 and 120.0.
                row.getCell(4).setCellStyle(cellStylePercent);
                row.getCell(5).setCellStyle(cellStyleAmount);
                row.getCell(6).setCellStyle(cellStyleAmount);
                row.getCell(7).setCellStyle(cellStyleAmount);
            }
        }

        // Columns 0 to 4 of the total row are merged under the label, which is why those cells are
        // passed as null.
        cra = new CellRangeAddress(rowNum, rowNum, 0, 4);
        sheet.addMergedRegion(cra);
        // The base is the difference of the doubles rather than of the BigDecimals, so it can
        // differ from the exact value in the last binary digits.
        row = addRow(rb.getString("UKUPNO"), null, null, null, null, data.getTotalAmount().doubleValue() - data.getTotalTax().doubleValue(), data.getTotalTax().doubleValue(), data.getTotalAmount().doubleValue());
        row.getCell(5).setCellStyle(cellStyleAmount);
        row.getCell(6).setCellStyle(cellStyleAmount);
        row.getCell(7).setCellStyle(cellStyleAmount);

    }

    /**
     * Rows here are per rate only, so there are six columns and the rate, base, tax and gross
     * cells shift to indices 2 to 5.
     */
    private void generateTableTotal(ReportByTaxData data) {

        // Blank spacer row between the two tables.
        addRow();

        CellRangeAddress cra = new CellRangeAddress(rowNum, rowNum, 0, 5);
        sheet.addMergedRegion(cra);
        addRow(rb.getString("REPORT_BY_TAX_TOTAL")).getCell(0).setCellStyle(cellStyleBold);

        Row row = addRow(rb.getString("OZNAKA"), rb.getString("NAZIV"), rb.getString("STOPA"), rb.getString("OSNOVICA"), rb.getString("POREZ"), rb.getString("UKUPNO"));
        row.getCell(2).setCellStyle(cellStyleRight);
        row.getCell(3).setCellStyle(cellStyleRight);
        row.getCell(4).setCellStyle(cellStyleRight);
        row.getCell(5).setCellStyle(cellStyleRight);

        for (ReportByTaxData.DataByTaxRate dataByTaxRate : data.getTotalByTaxRate()) {
            row = addRow(dataByTaxRate.getLabel(), dataByTaxRate.getCategoryName(), dataByTaxRate.getRate().doubleValue() / 100.0,
                    dataByTaxRate.getTotalAmount().doubleValue() - dataByTaxRate.getTaxAmount().doubleValue(), dataByTaxRate.getTaxAmount().doubleValue(), dataByTaxRate.getTotalAmount().doubleValue());
            row.getCell(2).setCellStyle(cellStylePercent);
            row.getCell(3).setCellStyle(cellStyleAmount);
            row.getCell(4).setCellStyle(cellStyleAmount);
            row.getCell(5).setCellStyle(cellStyleAmount);
        }

        // The label spans columns 0 to 2, covering the label, name and rate cells of the total
        // row.
        cra = new CellRangeAddress(rowNum, rowNum, 0, 2);
        sheet.addMergedRegion(cra);
        row = addRow(rb.getString("UKUPNO"), null, null, data.getTotalAmount().doubleValue() - data.getTotalTax().doubleValue(), data.getTotalTax().doubleValue(), data.getTotalAmount().doubleValue());
        row.getCell(3).setCellStyle(cellStyleAmount);
        row.getCell(4).setCellStyle(cellStyleAmount);
        row.getCell(5).setCellStyle(cellStyleAmount);

    }

}
