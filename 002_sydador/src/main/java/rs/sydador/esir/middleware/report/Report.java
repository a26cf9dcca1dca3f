/*
 * Base class for report generators. The constructor takes storage and config services, the locale
 * and two resource bundles from the context, builds locale-aware number formats, and normalizes
 * the request's date range once. Subclasses then read `fromDate`, `toDate` and `cashier` directly
 * and implement the name and `generate` methods. `getPeriodLabel` and `getPeriodValue` turn the
 * normalized range into a caption key and a printable text.
 */
package rs.sydador.esir.middleware.report;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.service.StorageService;
import rs.sydador.esir.middleware.system.Context;

public abstract class Report {

    private static final Logger logger = LoggerFactory.getLogger(Report.class);

    /**
     * These patterns are fixed and ignore `locale`, so dates always print day-first with dots.
     */
    protected final DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");
    protected final DateFormat dateShortFormat = new SimpleDateFormat("dd.MM.yy");
    protected final DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    protected final Context context;
    protected final ReportRequest reportRequest;
    protected final StorageService storageService;
    protected final ConfigService configService;
    protected final ResourceBundle rb;
    protected final ResourceBundle rbLatin;
    protected final Locale locale;

    protected final DecimalFormat decimalFormat;
    protected final DecimalFormat decimalFormatQty;
    protected final DecimalFormat decimalFormatPercent;

    protected final Date fromDate;
    protected final Date toDate;
    protected final String cashier;


    public Report(Context context, ReportRequest reportRequest) {
        this.context = context;
        this.reportRequest = reportRequest;
        storageService = context.storageService;
        configService = context.configService;
        locale = configService.getLocale();
        rb = configService.getReportResourceBundle();
        rbLatin = configService.getLatinResourceBundle();

        // `getInstance(locale)` is declared to return `NumberFormat`, so it is cast to apply a
        // pattern. Three separate instances keep the patterns independent. The locale supplies the
        // separators: with '.' for grouping and ',' for decimals, 1234.5 prints as "1.234,50"
        // under the amount pattern.
        decimalFormat = (DecimalFormat)DecimalFormat.getInstance(locale);
        decimalFormatQty = (DecimalFormat)DecimalFormat.getInstance(locale);
        decimalFormatPercent = (DecimalFormat)DecimalFormat.getInstance(locale);
        decimalFormat.applyPattern("#,##0.00");
        decimalFormatQty.applyPattern("#,##0.000");
        // Percent pattern drops trailing fraction zeros: 20.0 prints as "20" and 12.5 as "12.5".
        decimalFormatPercent.applyPattern("0.##");

        cashier = reportRequest.cashier;

        // A range given with only one end collapses to that single day on both ends. When both
        // ends are null, both stay null. When both are set they are kept as given, with no check
        // that from precedes to.
        if (reportRequest.fromDate != null && reportRequest.toDate == null) {
            fromDate = reportRequest.fromDate;
            toDate = reportRequest.fromDate;
        } else if (reportRequest.fromDate == null && reportRequest.toDate != null) {
            fromDate = reportRequest.toDate;
            toDate = reportRequest.toDate;
        } else {
            fromDate = reportRequest.fromDate;
            toDate = reportRequest.toDate;
        }
    }


    public abstract String getReportName();

    public abstract String getReportNameLatin();

    public abstract String generate() throws Exception;


    /**
     * Returns null when there is no period. Otherwise it picks the single-day key when both ends
     * are equal, and the period key for any other range.
     */
    public String getPeriodLabel() {
        return fromDate != null ? rb.getString(fromDate.equals(toDate) ? "ZA_DAN" : "ZA_PERIOD") : null;
    }

    public String getPeriodValue() {
        if (fromDate == null) {
            return null;
        }

        // A range that starts and ends in the same year omits the first year, giving "dd.MM -
        // dd.MM.yyyy". Ranges across years print both full dates.
        if (fromDate.equals(toDate) || toDate == null) {
            return new SimpleDateFormat("dd.MM.yyyy").format(fromDate);
        } else {
            String fromYear = new SimpleDateFormat("yyyy").format(fromDate);
            String toYear = new SimpleDateFormat("yyyy").format(toDate);

            if (fromYear.equals(toYear)) {
                return new SimpleDateFormat("dd.MM").format(fromDate)
                        + " - "
                        + new SimpleDateFormat("dd.MM.yyyy").format(toDate);
            } else {
                return new SimpleDateFormat("dd.MM.yyyy").format(fromDate)
                        + " - "
                        + new SimpleDateFormat("dd.MM.yyyy").format(toDate);
            }
        }
    }

}
