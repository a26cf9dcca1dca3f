/*
 * Base for reports drawn line by line through the printer that PrinterFactory gives for reports,
 * so subclasses write text and then read back a rendered PNG. The constructor sets the printer up
 * once: it only renders when the request does not ask to print, and it leaves out the printer's
 * own header and footer. Subclasses call printHeader after printer.begin, then write their own
 * lines, then call printFooter before printer.end. printHeader pulls the business block from
 * storageService and picks its layout by whether fromDate is set.
 */
package rs.sydador.esir.middleware.financial;

import java.util.Date;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.model.pos.Business;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.system.Context;

public abstract class ReportPng extends Report {
    /**
     * Every helper here and in subclasses writes to this one printer, so all lines of one report
     * instance end up in the same render.
     */
    protected final Printer printer;

    public ReportPng(Context context, ReportRequest reportRequest) {
        super(context, reportRequest);
        printer = PrinterFactory.getInstanceForReports(context, null);
        // When the request's print flag is false, render-only mode is turned on, so generate can
        // still return the image.
        printer.setRenderOnly(!reportRequest.print);
        printer.setSkipHeaderAndFooter(true);
    }

    protected void printBusiness() throws PrinterException {
        Business business = storageService.retrieveBusiness();
        // With no stored business, the whole block is skipped, including its trailing blank line,
        // and the header goes on without it.
        if (business == null) {
            return;
        }
        printer.textCenterLine(business.tin);
        printer.textCenterLine(business.businessName);
        printer.textCenterLine(business.locationName);
        printer.textCenterLine(business.address);
        printer.textCenterLine(business.district);
        printer.textLine("");
    }

    protected void printHeader(Summary summary, String reportNameCurrent, String reportNamePeriod, Date fromDate, Date toDate, String cashier, boolean includeReportHeader) throws PrinterException {
        // A non-null fromDate selects the period layout, titled reportNamePeriod and showing
        // getPeriodLabel and getPeriodValue. Otherwise the current layout uses reportNameCurrent
        // and summary.startOfPeriod, so summary may be null only when fromDate is set.
        if (fromDate != null) {
            printer.textCenterLine(reportNamePeriod, "=");
            if (includeReportHeader) {
                printBusiness();
                // The report time is the moment of generation, not any time taken from the
                // summary.
                printer.keyValueLine(rb.getString("VREME_IZVESTAJA") + ":", dateTimeFormat.format(new Date()));
                printer.keyValueLine(getPeriodLabel() + ":", getPeriodValue());
                printer.keyValueLine(rb.getString("KASA") + ":", configService.settings.posName);
                printer.keyValueLine(rb.getString("KASIR") + ":", cashier);
                // An empty centred line filled with "=" closes the header block, but only when
                // includeReportHeader is true; the title line above is always written.
                printer.textCenterLine("","=");
            }
        } else {
            printer.textCenterLine(reportNameCurrent, "=");
            if (includeReportHeader) {
                printBusiness();
                printer.keyValueLine(rb.getString("VREME_IZVESTAJA") + ":", dateTimeFormat.format(new Date()));
                printer.keyValueLine(rb.getString("VREME_PRESEKA") + ":", dateTimeFormat.format(summary.startOfPeriod));
                printer.keyValueLine(rb.getString("KASA") + ":", configService.settings.posName);
                printer.keyValueLine(rb.getString("KASIR") + ":", cashier);
                printer.textCenterLine("","=");
            }
        }
    }

    /**
     * This overload always includes the business block and key-value header lines.
     */
    protected void printHeader(Summary summary, String reportNameCurrent, String reportNamePeriod, Date fromDate, Date toDate, String cashier) throws PrinterException {
        printHeader(summary, reportNameCurrent, reportNamePeriod, fromDate, toDate, cashier, true);
    }

    /**
     * Writes a closing marker line followed by four empty lines.
     */
    protected void printFooter() throws PrinterException {
        printer.textCenterLine(rb.getString("KRAJ_IZVESTAJA"), "=");
        for (int i = 1; i <= 4; i++) {
            printer.textLine("");
        }
    }
}
