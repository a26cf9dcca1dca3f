/*
 * Renders the tax report as HTML by handing the aggregated ReportByTax data to the
 * report-by-tax.ftl template.
 */
package rs.sydador.esir.middleware.report;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Map;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.system.Context;

public class ReportByTaxHtml extends ReportHtml {
    public ReportByTaxHtml(Context context, ReportRequest reportRequest) {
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

    @Override
    public String generate() throws IOException, PrinterException, SQLException {
        Map<String, Object> data = buildTemplateData();
        data.put("data", new ReportByTax(context).getData(fromDate, toDate));

        return getResult("report-by-tax.ftl", data);
    }
}
