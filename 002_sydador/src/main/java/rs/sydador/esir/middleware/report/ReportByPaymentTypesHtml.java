/*
 * Renders the payment-type report as HTML. The shared template data from ReportHtml gets the
 * day-by-day ReportByPaymentTypes result under the key "data", and the report-by-payment-types.ftl
 * template turns it into the returned string.
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportByPaymentTypesHtml extends ReportHtml {

    public ReportByPaymentTypesHtml(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }

    @Override
    public String getReportName() {
        return rb.getString("REPORT_BY_PAYMENT_TYPES");
    }

    @Override
    public String getReportNameLatin() {
        return rbLatin.getString("REPORT_BY_PAYMENT_TYPES");
    }

    @Override
    public String generate() throws IOException, PrinterException, SQLException {
        // The base fields are built first, so the "data" entry is added to that same map.
        Map<String, Object> data = buildTemplateData();
        data.put("data", new ReportByPaymentTypes(context).getData(fromDate, toDate));
        return getResult("report-by-payment-types.ftl", data);
    }
}
