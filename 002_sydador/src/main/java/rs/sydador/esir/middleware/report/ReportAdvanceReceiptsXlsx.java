/*
 * Builds the advance-receipt report as a spreadsheet. It uses the same chain collection and status
 * filter as the printed version, but writes one row of eleven cells per invoice. Rows carry full
 * type names, the full invoice number, amount paid by advance, referent document and date, buyer
 * and cashier. The header receives the period ends, and the workbook result is produced by
 * `ReportXlsx.getResult`.
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.apache.poi.ss.usermodel.Row;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.financial.ReportAdvanceReceiptsRequest;
import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class ReportAdvanceReceiptsXlsx extends ReportXlsx {

    private static final Logger logger = LoggerFactory.getLogger(ReportAdvanceReceiptsXlsx.class);


    public ReportAdvanceReceiptsXlsx(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }


    @Override
    public String getReportName() {
        ReportAdvanceReceiptsRequest reportAdvanceReceiptsRequest = (ReportAdvanceReceiptsRequest)reportRequest;

        return rb.getString(reportAdvanceReceiptsRequest.status == ReportAdvanceReceiptsRequest.Status.Open
                ? "REPORT_ADVANCE_RECEIPTS_OPEN"
                : "REPORT_ADVANCE_RECEIPTS_CLOSED");
    }

    @Override
    public String getReportNameLatin() {
        ReportAdvanceReceiptsRequest reportAdvanceReceiptsRequest = (ReportAdvanceReceiptsRequest)reportRequest;

        return rbLatin.getString(reportAdvanceReceiptsRequest.status == ReportAdvanceReceiptsRequest.Status.Open
                ? "REPORT_ADVANCE_RECEIPTS_OPEN"
                : "REPORT_ADVANCE_RECEIPTS_CLOSED");
    }

    @Override
    public String generate() throws IOException, PrinterException {
        ReportAdvanceReceiptsRequest reportAdvanceReceiptsRequest = (ReportAdvanceReceiptsRequest)reportRequest;

        Row row;

        logger.info("Analyzing invoices");

        ReportAdvanceReceipts reportAdvanceReceipts = new ReportAdvanceReceipts(context);
        ReportAdvanceReceipts.Data data = reportAdvanceReceipts.getData(fromDate, toDate);

        logger.info("Preparing report");

        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");

        // Unlike the printed report, the header here receives both period ends.
        printHeader(null, null, getReportName(), fromDate, toDate, cashier);

        // The heading row has eleven cells. Cells 0, 5 and 6 are right-aligned to sit above the
        // order number and the two amount columns.
        row = addRow("#",
                rb.getString("INVOICE_TYPE"),
                rb.getString("TRANSACTION_TYPE"),
                rb.getString("PFR_BROJ_RACUNA"),
                rb.getString("PFR_VREME"),
                rb.getString("IZNOS"),
                rb.getString("PLACENO_AVANSOM"),
                rb.getString("REFERENTNI_DOKUMENT"),
                rb.getString("REFERENTNI_DATUM"),
                rb.getString("KUPAC"),
                rb.getString("KASIR"));

        row.getCell(0).setCellStyle(cellStyleRight);
        row.getCell(5).setCellStyle(cellStyleRight);
        row.getCell(6).setCellStyle(cellStyleRight);

        int ord = 0;

        for (ReportAdvanceReceipts.Chain chain : data.chains) {
            if (chain.getStatus() != reportAdvanceReceiptsRequest.status) {
                continue;
            }

            boolean first = true;
            ord++;

            for (InvoicePrintRequest invoicePrintRequest : chain.entries) {
                InvoiceRequest invoiceRequest = invoicePrintRequest.invoiceRequest;
                InvoiceResponse invoiceResponse = invoicePrintRequest.invoiceResponse;

                // Display names give the full type texts, where the printed report uses short
                // counter codes.
                String invoiceType = invoiceRequest.parseInvoiceType().getDisplayName(rb);
                String transactionType = invoiceRequest.parseTransactionType().getDisplayName(rb);
                String invoiceNumber = invoiceResponse.invoiceNumber;
                String dateTime = dateFormat.format(invoiceResponse.sdcDateTime);
                // A null referent number, buyer or cashier falls back to an empty string, so those
                // cells are blank.
                String referentDocumentNumber = Utils.coalesce(new String[] {invoiceRequest.referentDocumentNumber, ""});
                String referentDocumentDT = invoiceRequest.referentDocumentDT != null ? dateFormat.format(invoiceRequest.referentDocumentDT) : "";
                String buyerId = Utils.coalesce(new String[] {invoiceRequest.buyerId, ""});
                // This local shadows the inherited `cashier` field. The field holds the request's
                // cashier used in the header; this one is the cashier of the individual invoice.
                String cashier = Utils.coalesce(new String[] {invoiceRequest.cashier, ""});
                BigDecimal sign = invoiceRequest.isTransactionType(TransactionType.Refund) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
                // Amounts are kept as `Double` so the cells hold numbers under the amount style.
                // Refunds are negated, so a refund of 50 becomes -50.0.
                Double totalAmount = invoiceResponse.totalAmount.multiply(sign).doubleValue();
                // When no advance was paid this is null rather than zero.
                Double advancePaid = invoicePrintRequest.hasAdvancePaid() ? invoicePrintRequest.advancePaid.multiply(sign).doubleValue() : null;

                row = addRow(
                        first ? ord : null,
                        invoiceType,
                        transactionType,
                        invoiceNumber,
                        dateTime,
                        totalAmount,
                        advancePaid,
                        referentDocumentNumber,
                        referentDocumentDT,
                        buyerId,
                        cashier);

                // Styles are set on each data row: the order number is right-aligned and both
                // amount columns use the amount style.
                row.getCell(0).setCellStyle(cellStyleRight);
                row.getCell(5).setCellStyle(cellStyleAmount);
                row.getCell(6).setCellStyle(cellStyleAmount);

                first = false;
            }
        }

        printFooter();
        return getResult();
    }

}
