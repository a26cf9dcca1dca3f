/*
 * Renders the advance-receipt report as HTML through a template. The name methods choose the open
 * or closed bundle key from the request's status. `generate` extends the base template map with
 * the chain data and the requested status. The chains are not filtered by status here; the status
 * is passed alongside them to "report-advance-receipts.ftl".
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.financial.ReportAdvanceReceiptsRequest;
import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportAdvanceReceiptsHtml extends ReportHtml {

    private static final Logger logger = LoggerFactory.getLogger(ReportAdvanceReceiptsHtml.class);


    public ReportAdvanceReceiptsHtml(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }


    @Override
    public String getReportName() {
        // The request must be a `ReportAdvanceReceiptsRequest`, or this cast throws
        // `ClassCastException`. Any status other than Open, null included, selects the closed key.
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

        // Starts from the map built by `ReportHtml` and adds two keys, "data" and "status".
        Map<String,Object> data = buildTemplateData();

        ReportAdvanceReceipts reportAdvanceReceipts = new ReportAdvanceReceipts(context);
        data.put("data", reportAdvanceReceipts.getData(fromDate, toDate));
        data.put("status", reportAdvanceReceiptsRequest.status);

        return getResult("report-advance-receipts.ftl", data);
    }

}
