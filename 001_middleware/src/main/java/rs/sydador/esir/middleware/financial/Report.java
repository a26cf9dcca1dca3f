/*
 * Base class for financial reports. The constructor turns the request's language into a locale and
 * a localized resource bundle, prepares three locale-aware number formats, and normalizes the
 * requested date range. Subclasses implement getReportName and generate using these protected
 * fields. getPeriodLabel and getPeriodValue turn the normalized range into a heading key and a
 * date text, so they depend on the range the constructor has already settled.
 */
package rs.sydador.esir.middleware.financial;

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

	protected final static DateFormat dateTimeFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

	protected final Context context;
	protected final ReportRequest reportRequest;
	protected final StorageService storageService;
	protected final ConfigService configService;
	protected final ResourceBundle rb;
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
		this.storageService = context.storageService;
		this.configService = context.configService;

		// An exception from resolving the tag or loading the bundle is logged and replaced by
		// IllegalArgumentException, so construction fails instead of leaving rb unset. For
		// example, a null language makes Locale.forLanguageTag throw NullPointerException, which
		// ends up here.
		try {
			locale = Locale.forLanguageTag(reportRequest.language);
			rb = ResourceBundle.getBundle("rs.sydador.esir.middleware.localization.Resources", locale);
		} catch (Exception ex) {
			logger.error("Unsupported language " + reportRequest.language);
			throw new IllegalArgumentException("Unsupported language");
		}

		// Three separate instances are needed because applyPattern changes the format it is called
		// on. Amounts get two decimals with grouping (1234.5 prints as 1,234.50 in an English
		// locale), quantities get three decimals, and percentages get up to two decimals with no
		// trailing zeros (12.50 prints as 12.5).
		decimalFormat = (DecimalFormat) DecimalFormat.getInstance(locale);
		decimalFormatQty = (DecimalFormat) DecimalFormat.getInstance(locale);
		decimalFormatPercent = (DecimalFormat) DecimalFormat.getInstance(locale);

		decimalFormat.applyPattern("#,##0.00");
		decimalFormatQty.applyPattern("#,##0.000");
		decimalFormatPercent.applyPattern("0.##");

		cashier = reportRequest.cashier;

		// When only one bound is given, it becomes both ends, so the report covers that single
		// date. When both bounds are given, or both are null, they pass through unchanged.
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

	public abstract String generate() throws Exception;

	/**
	 * Dates are compared with equals, which compares exact instants, so two values on the same day
	 * with different times count as a period.
	 */
	public String getPeriodLabel() {
		return rb.getString(fromDate.equals(toDate) ? "ZA_DAN" : "ZA_PERIOD");
	}

	public String getPeriodValue() {
		if (fromDate.equals(toDate)) {
			return new SimpleDateFormat("dd.MM.yyyy").format(fromDate);
		} else {
			final String fromYear = new SimpleDateFormat("yyyy").format(fromDate);
			final String toYear = new SimpleDateFormat("yyyy").format(toDate);
			// Within one calendar year the start drops its year, giving dd.MM - dd.MM.yyyy. Across
			// years both ends carry the full date.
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
