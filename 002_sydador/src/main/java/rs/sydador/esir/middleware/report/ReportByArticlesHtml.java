/*
 * Renders the by-articles HTML report: the base template map gains a storage summary for the
 * normalized period and is filled into "report-by-articles.ftl".
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportByArticlesHtml extends ReportHtml {

    public ReportByArticlesHtml(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
    }


    @Override
    public String getReportName() {
        return rb.getString("REPORT_BY_ARTICLES");
    }

    @Override
    public String getReportNameLatin() {
        return rbLatin.getString("REPORT_BY_ARTICLES");
    }

    @Override
    public String generate() throws IOException, PrinterException, SQLException {
        Map<String,Object> data = buildTemplateData();

        // Uses the normalized range, so a single-day request covers that one day. A `SQLException`
        // from storage propagates to the caller.
        data.put("summary", storageService.retrieveSummaryForPeriod(fromDate, toDate));

        return getResult("report-by-articles.ftl", data);
    }

}
