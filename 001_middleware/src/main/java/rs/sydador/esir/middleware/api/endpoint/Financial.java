/*
 * REST endpoints under /api/financial for daily summaries, cash deposits and withdrawals, and
 * reports. The summary and cash calls hand parsed dates and amounts straight to
 * context.storageService. Each of the five report endpoints tags the request with its report type
 * and delegates to report(). report() builds the content through ReportFactory, optionally e-mails
 * it through fisService, and puts it in the response field that matches the requested format.
 * Query dates use the yyyyMMdd pattern.
 */
package rs.sydador.esir.middleware.api.endpoint;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.financial.Report;
import rs.sydador.esir.middleware.financial.ReportFactory;
import rs.sydador.esir.middleware.model.financial.CashRequest;
import rs.sydador.esir.middleware.model.financial.CashTransaction;
import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.ReportResponse;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.system.Utils;

@Secured
@Path("/api/financial")
public class Financial {

    private static final Logger logger = LoggerFactory.getLogger(Financial.class);

    @Context
    rs.sydador.esir.middleware.system.Context context;


    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/summary")
    public Summary getSummary(@QueryParam("date") String dateString,
                              @QueryParam("fromDate") String fromDateString,
                              @QueryParam("toDate") String toDateString) throws IOException, ParseException {
        // Period mode needs both bounds; if only one of fromDate and toDate is given, the request
        // falls to single-date mode, which uses date or else the current summary.
        if(fromDateString != null && toDateString != null) {
            logger.info("Get summary for period: " + fromDateString + " to " + toDateString);
            // A fresh SimpleDateFormat per parse avoids sharing that non-thread-safe class across
            // requests. It parses leniently, so month 13 rolls into the next year, while
            // non-numeric text throws ParseException out of the method.
            Date fromDate = new SimpleDateFormat( "yyyyMMdd" ).parse(fromDateString);
            Date toDate = new SimpleDateFormat( "yyyyMMdd" ).parse(toDateString);
            return context.storageService.retrieveSummaryForPeriod(fromDate, toDate);
        }
        else {
            logger.info("Get summary: " + (dateString != null ? dateString : "current"));
            // If date is not provided, get current summary
            Date date = dateString != null ? new SimpleDateFormat("yyyyMMdd").parse(dateString) : null;
            // A null date asks storage for the current summary rather than for a stored day.
            return context.storageService.retrieveSummaryForDate(date);
        }
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/summary")
    public void resetSummary(@QueryParam("date") String dateString) throws IOException, ParseException {
        // With a date, only that day's stored summary is reset; without one, the current summary
        // is reset through resetSummary(false, false).
        if(dateString != null) {
            // If date is provided, reset summary for provided date
            logger.info("Reset summary: {}", dateString);
            Date date = new SimpleDateFormat("yyyyMMdd").parse(dateString);
            context.storageService.resetSummaryForDate(date);
        }
        else {
            // If date is not provided, reset current summary
            logger.info("Reset current summary");
            context.storageService.resetSummary(false, false);
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/deposit")
    public void depositCash(CashRequest cashRequest) throws IOException {
        logger.info("Deposit cashier={}, amount={}", cashRequest.cashier, cashRequest.amount);
        // Deposits are stored with the current time and the amount exactly as sent.
        context.storageService.persistCashTransaction(new Date(),
            CashTransaction.Type.Deposit, null, cashRequest.cashier, cashRequest.amount);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/withdraw")
    public void withdrawCash(CashRequest cashRequest) throws IOException {
        logger.info("Withdraw cashier={}, amount={}", cashRequest.cashier, cashRequest.amount);
        // Withdrawals are stored negated, so a request amount of 500 is recorded as -500, while
        // deposits keep their sign.
        context.storageService.persistCashTransaction(new Date(),
            CashTransaction.Type.Withdraw, null, cashRequest.cashier, cashRequest.amount.negate());
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/report/summary")
    public ReportResponse reportSummary(ReportRequest reportRequest) {
        return report(reportRequest, ReportFactory.Type.ReportSummary);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/report/summaryByTax")
    public ReportResponse reportSummaryByTax(ReportRequest reportRequest) {
        return report(reportRequest, ReportFactory.Type.ReportByTax);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/report/summaryByArticles")
    public ReportResponse reportSummaryByArticles(ReportRequest reportRequest) {
        return report(reportRequest, ReportFactory.Type.ReportByArticles);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/report/summaryByCashiers")
    public ReportResponse reportSummaryByCashiers(ReportRequest reportRequest) {
        return report(reportRequest, ReportFactory.Type.ReportByCashiers);
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/report/transactions")
    public ReportResponse reportTransactions(ReportRequest reportRequest) {
        return report(reportRequest, ReportFactory.Type.ReportTransactions);
    }

    /**
     * Overwrites any type sent by the client with the one implied by the endpoint path. The
     * generated content is a single string: base64 PNG, base64 XLSX or plain CSV, depending on
     * format. E-mailing happens only when an address is present, and always before the response is
     * built.
     */
    public ReportResponse report(ReportRequest reportRequest, ReportFactory.Type reportType) {
        try {
            // Generate report
            reportRequest.type = reportType;
            logger.info("Report: " + Utils.toJson(reportRequest));
            Report report = ReportFactory.getInstance(context, reportRequest);
            String reportContent = report.generate();

            // Send report by email
            if(reportRequest.email != null) {
                try {
                    // A mail failure is logged and reported as ERROR_EMAIL rather than
                    // ERROR_OTHER.
                    context.fisService.emailReport(reportRequest, report, reportContent);
                }
                catch (Exception e) {
                    logger.error("Exception: {}", e.toString());
                    e.printStackTrace();
                    Utils.raiseApiErrorResponse(StatusCode.ERROR_EMAIL, "E-mail error");
                }
            }

            // Prepare response - it depends on requested report format
            ReportResponse response = new ReportResponse();
            // A null or unlisted format leaves all three content fields null, so the client gets
            // an empty ReportResponse.
            if(reportRequest.format == ReportFactory.Format.png) {
                response.reportImagePngBase64 = reportContent;
            }
            else if(reportRequest.format == ReportFactory.Format.xlsx) {
                response.reportXlsxBase64 = reportContent;
            }
            else if(reportRequest.format == ReportFactory.Format.csv) {
                response.reportCsv = reportContent;
            }
            return response;
        }
        catch (WebApplicationException e) {
            throw e;
        }
        catch(Exception e) {
            logger.error("Exception", e);
            e.printStackTrace();
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Exception: " + e);
        }

        return null;
    }

}
