/*
 * Prints the advance-receipt report as an image on the receipt printer. After collecting all
 * chains, it prints a header and a two-line column heading. Each chain whose status matches the
 * request becomes a numbered block of two lines per invoice, followed by a closing rule and the
 * footer. The printer is used between `begin` and `end`, and the PNG is read as Base64 only after
 * `end`.
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.financial.ReportAdvanceReceiptsRequest;
import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceRequest;
import rs.sydador.esir.middleware.model.pos.InvoiceResponse;
import rs.sydador.esir.middleware.model.pos.TransactionType;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportAdvanceReceiptsPng extends ReportPng {

    private static final Logger logger = LoggerFactory.getLogger(ReportAdvanceReceiptsPng.class);


    public ReportAdvanceReceiptsPng(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }


    @Override
    public String getReportName() {
        // A null or Closed status selects the closed name; only Open selects the open one.
        ReportAdvanceReceiptsRequest reportAdvanceReceiptsRequest = reportRequest;

        return rb.getString(reportAdvanceReceiptsRequest.status == ReportAdvanceReceiptsRequest.Status.Open
                ? "REPORT_ADVANCE_RECEIPTS_OPEN"
                : "REPORT_ADVANCE_RECEIPTS_CLOSED");
    }

    @Override
    public String getReportNameLatin() {
        ReportAdvanceReceiptsRequest reportAdvanceReceiptsRequest = reportRequest;

        return rbLatin.getString(reportAdvanceReceiptsRequest.status == ReportAdvanceReceiptsRequest.Status.Open
                ? "REPORT_ADVANCE_RECEIPTS_OPEN"
                : "REPORT_ADVANCE_RECEIPTS_CLOSED");
    }

    @Override
    public String generate() throws IOException, PrinterException {
        ReportAdvanceReceiptsRequest reportAdvanceReceiptsRequest = reportRequest;

        logger.info("Analyzing invoices");

        ReportAdvanceReceipts reportAdvanceReceipts = new ReportAdvanceReceipts(context);
        ReportAdvanceReceipts.Data data = reportAdvanceReceipts.getData(fromDate, toDate);

        logger.info("Preparing report");

        // This local format shadows the inherited `dateFormat`; it adds the time and a dot after
        // the year.
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy. HH:mm:ss");

        printer.begin();
        printHeader(null, getReportName(), getReportName(), null, null, cashier, true);

        // Column widths 10/10/50/30 are the same on every two-line row, so each second line sits
        // under the first.
        printer.columns(new Printer.Column[] {
                new Printer.Column("#", 10.f, Printer.Align.Left),
                new Printer.Column(rb.getString("TIP"), 10.f, Printer.Align.Left),
                new Printer.Column(rb.getString("PFR_BROJ_RACUNA"), 50.f, Printer.Align.Left),
                new Printer.Column(rb.getString("IZNOS"), 30.f, Printer.Align.Right),
        });


        printer.columns(new Printer.Column[] {
                new Printer.Column("", 10.f, Printer.Align.Left),
                new Printer.Column("", 10.f, Printer.Align.Left),
                new Printer.Column(rb.getString("PFR_VREME"), 50.f, Printer.Align.Left),
                new Printer.Column(rb.getString("REF_DOKUMENT"), 30.f, Printer.Align.Right),
        });

        printer.textCenterLine("", "-");

        // Counts only chains that pass the status filter, so the printed numbering has no gaps.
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

                String ordStr = ord + ".";
                // Counter extensions give short type and transaction codes, concatenated into the
                // narrow second column.
                String invoiceType = invoiceRequest.parseInvoiceType().getCounterExtension(rb);
                String transactionType = invoiceRequest.parseTransactionType().getCounterExtension(rb);
                String invoiceNumber = invoiceResponse.invoiceNumber;
                String dateTime = dateFormat.format(invoiceResponse.sdcDateTime);
                String referentDocumentNumber = getInvoiceNumberCounter(invoiceRequest.referentDocumentNumber);
                // Refund amounts are negated, so a refund of 1200 prints as "-1,200.00" under a
                // locale with ',' grouping.
                BigDecimal sign = invoiceRequest.isTransactionType(TransactionType.Refund) ? BigDecimal.ONE.negate() : BigDecimal.ONE;
                String totalAmount = decimalFormat.format(invoiceResponse.totalAmount.multiply(sign));

                // A blank line separates chains, but none is printed before the first.
                if (first && ord > 1) {
                    printer.textLine("");
                }

                printer.columns(new Printer.Column[] {
                        new Printer.Column(first ? ordStr : "", 10.f, Printer.Align.Left),
                        new Printer.Column(invoiceType + transactionType, 10.f, Printer.Align.Left),
                        new Printer.Column(getInvoiceNumberShort(invoiceNumber), 50.f, Printer.Align.Left),
                        new Printer.Column(totalAmount, 30.f, Printer.Align.Right),
                });

                printer.columns(new Printer.Column[] {
                        new Printer.Column("", 10.f, Printer.Align.Left),
                        new Printer.Column("", 10.f, Printer.Align.Left),
                        new Printer.Column(dateTime, 50.f, Printer.Align.Left),
                        new Printer.Column(referentDocumentNumber, 30.f, Printer.Align.Right),
                });

                first = false;
            }
        }

        printer.textCenterLine("", "=");

        printFooter();
        printer.end();

        return printer.getImagePngBase64();
    }


    /**
     * Requires exactly three dash-separated parts and keeps the first and third. Example:
     * "AAA-BBB-7" gives "AAA-7". "X-Y" or null gives "".
     */
    private String getInvoiceNumberShort(String invoiceNumber) {
        if (invoiceNumber == null) {
            return "";
        }

        String[] parts = invoiceNumber.split("-");

        if (parts.length != 3) {
            return "";
        }

        return parts[0] + "-" + parts[2];
    }

    /**
     * Returns only the third dash-separated part: "AAA-BBB-7" gives "7". A null or malformed
     * referent number gives "", leaving that cell blank.
     */
    private String getInvoiceNumberCounter(String invoiceNumber) {
        if (invoiceNumber == null) {
            return "";
        }

        String[] parts = invoiceNumber.split("-");

        if (parts.length != 3) {
            return "";
        }

        return parts[2];
    }

}
