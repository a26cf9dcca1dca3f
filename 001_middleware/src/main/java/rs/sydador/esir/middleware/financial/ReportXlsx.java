/*
 * Builds a spreadsheet report in memory with Apache POI and returns it either as a Base64-encoded
 * XLSX file or as CSV text. Subclasses fill the single sheet through addRow, usually starting with
 * printHeader, which may call printBusiness; addRow advances rowNum and records the widest row in
 * maxCol. getResult then picks the output from reportRequest.format. The XLSX path sizes each
 * column from the length of its cell text before writing, while the CSV path walks the same rows
 * and prints their string and numeric cells. The font and cell styles are created once in the
 * constructor and shared by every cell that uses them.
 */
package rs.sydador.esir.middleware.financial;

import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import rs.sydador.esir.middleware.localization.ResourceKey;
import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.model.pos.Business;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public abstract class ReportXlsx extends Report {

	protected final XSSFWorkbook workbook;
	protected final XSSFSheet sheet;

	protected final Font fontBold;

	protected final CellStyle cellStyleBold;
	protected final CellStyle cellStyleRight;
	protected final CellStyle cellStyleRightBold;
	protected final CellStyle cellStyleAmount;
	protected final CellStyle cellStyleQty;
	protected final CellStyle cellStylePercent;

	/**
	 * Index of the next row addRow will create; it only grows, so rows are written strictly top to
	 * bottom.
	 */
	protected int rowNum = 0;
	/**
	 * Largest number of cells any addRow call has produced; it sets the size of the width array in
	 * getXlsxBase64Encoded, and rows created without addRow are not counted.
	 */
	protected int maxCol = 0;

	public ReportXlsx(Context context, ReportRequest reportRequest) {
		super(context, reportRequest);

		workbook = new XSSFWorkbook();
		// If a subclass overrides getReportName, that override runs here, before the subclass's
		// own fields are initialised.
		sheet = workbook.createSheet(this.getReportName());

		fontBold = workbook.createFont();
		fontBold.setBold(true);

		cellStyleBold = workbook.createCellStyle();
		cellStyleBold.setFont(fontBold);

		cellStyleRight = workbook.createCellStyle();
		cellStyleRight.setAlignment(HorizontalAlignment.RIGHT);

		cellStyleRightBold = workbook.createCellStyle();
		cellStyleRightBold.setFont(fontBold);
		cellStyleRightBold.setAlignment(HorizontalAlignment.RIGHT);

		cellStyleAmount = workbook.createCellStyle();
		// The amount, quantity and percent styles carry number formats only; with 0.00%, a stored
		// 0.125 shows as 12.50%.
		cellStyleAmount.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));

		cellStyleQty = workbook.createCellStyle();
		cellStyleQty.setDataFormat(workbook.createDataFormat().getFormat("#,##0.000"));

		cellStylePercent = workbook.createCellStyle();
		cellStylePercent.setDataFormat(workbook.createDataFormat().getFormat("0.00%"));
	}

	protected String getResult() throws IOException {
		// Any format other than xlsx falls through to CSV.
		return reportRequest.format==ReportFactory.Format.xlsx? getXlsxBase64Encoded() : getCsv();
	}

	protected String getXlsxBase64Encoded() throws IOException {

		// Widths are counted in characters per column, and every column starts at a floor of 10.
		int[] maxLen = new int[maxCol];
		DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(locale);
		List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();

		// Numbers are measured as they would print with grouping and two decimals. For example,
		// 1234567.5 becomes 1,234,567.50, which is 12 characters, in a locale that groups with
		// commas.
		decimalFormat.applyPattern("#,##0.00");

		Arrays.fill(maxLen, 10);

		for(int i=0; i<=sheet.getLastRowNum(); i++) {
			Row row = sheet.getRow(i);
			if(row==null) {
				continue;
			}
			// Rows from addRow have contiguous cells and at most maxCol of them, so getCell
			// returns a cell here and j stays inside maxLen.
			for(int j=0; j<row.getLastCellNum(); j++) {
				Cell cell = row.getCell(j);
				boolean cellInMergedRegion = false;
				// Cells inside a merged region, such as the title row that printHeader merges
				// across columns 0 to 4, are left out so that a long title does not widen column
				// 0.
				for(CellRangeAddress mergedRegion : mergedRegions) {
					if(mergedRegion.isInRange(cell)) {
						cellInMergedRegion = true;
						break;
					}
				}
				if(!cellInMergedRegion) {
					int len = 0;
					switch(cell.getCellTypeEnum()) {
					case STRING:
						len = cell.getStringCellValue().length();
						break;
					case NUMERIC:
						len = decimalFormat.format(cell.getNumericCellValue()).length();
						break;
					// Other cell types, including the blank cells that addRow leaves for null
					// values, count as zero length and keep the floor.
					default:
						break;
					}
					if(len>maxLen[j]) {
						maxLen[j] = len;
					}
				}
			}
		}

		for(int i=0; i<maxCol; i++) {
			// POI widths are in 1/256 of a character, so a maxLen of 10 gives 3000 units, about
			// 11.7 characters, which leaves a margin over the measured text.
			sheet.setColumnWidth(i, (int)((float)maxLen[i]*10.0*30.0));
		}

		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {

			workbook.write(out);
			// The bytes are already in out when the workbook is closed, so closing does not change
			// the encoded result.
			workbook.close();

			return Utils.base64encode(out.toByteArray());
		}
	}

	protected String getCsv() throws IOException {

		String csvText;

		try (ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			// The writer uses the platform default charset, and out.toString decodes with the same
			// default.
			try (BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out))) {
				CSVPrinter csvPrinter = new CSVPrinter(writer, CSVFormat.DEFAULT);
				for (int i = 0; i <= sheet.getLastRowNum(); i++) {
					Row row = sheet.getRow(i);
					if (row == null) {
						continue;
					}
					for (int j = 0; j < row.getLastCellNum(); j++) {
						Cell cell = row.getCell(j);
						// Only string and numeric cells are printed, and a blank cell emits no
						// field. Numbers print as raw doubles without grouping, e.g. 1500 as
						// 1500.0.
						switch (cell.getCellTypeEnum()) {
							case STRING:
								csvPrinter.print(cell.getStringCellValue());
								break;
							case NUMERIC:
								csvPrinter.print(cell.getNumericCellValue());
								break;
							default:
								break;
						}
					}
					// A row added by addRow() with no values still ends up as an empty line.
					csvPrinter.println();
				}
				// Both flushes must happen before out.toString, which is called inside the
				// writer's try so that the text is taken before the writer closes.
				csvPrinter.flush();
				writer.flush();
				csvText = out.toString();
			}
		}

		return csvText;
	}

	protected void printBusiness() {
		// With no stored business, the whole block is skipped, including its trailing blank row.
		Business business = storageService.retrieveBusiness();

		if(business==null) {
			return;
		}

		// Each field goes into its own single-cell row, shown in bold.
		addRow(business.tin)				.getCell(0).setCellStyle(cellStyleBold);
		addRow(business.businessName)		.getCell(0).setCellStyle(cellStyleBold);
		addRow(business.locationName)		.getCell(0).setCellStyle(cellStyleBold);
		addRow(business.address)			.getCell(0).setCellStyle(cellStyleBold);
		addRow(business.district)			.getCell(0).setCellStyle(cellStyleBold);
		addRow();
	}

	protected void printHeader(Summary summary, String reportNameCurrent, String reportNamePeriod, Date fromDate, Date toDate, String cashier, boolean includeReportHeader) {
		// A non-null fromDate selects the period title and period label; otherwise the
		// current-report title and summary.startOfPeriod are used.
		if(fromDate!=null) {

			// The merge is registered for rowNum before addRow consumes that row, so it covers the
			// title row itself across columns 0 to 4.
			CellRangeAddress cra = new CellRangeAddress(rowNum, rowNum, 0, 4);
			sheet.addMergedRegion(cra);
			// The explicit null adds a second, blank cell to the title row.
			addRow(reportNamePeriod, null)																										.getCell(0).setCellStyle(cellStyleBold);
			addRow();

			if(includeReportHeader) {

				this.printBusiness();

				addRow(rb.getString(ResourceKey.VREME_IZVESTAJA), dateTimeFormat.format(new Date()))												.getCell(0).setCellStyle(cellStyleBold);
				addRow(this.getPeriodLabel(), this.getPeriodValue())																				.getCell(0).setCellStyle(cellStyleBold);
				addRow(rb.getString(ResourceKey.KASA), configService.settings.posName)																.getCell(0).setCellStyle(cellStyleBold);
				addRow(rb.getString(ResourceKey.KASIR), cashier)																					.getCell(0).setCellStyle(cellStyleBold);

				addRow();
			}
		} else {
			CellRangeAddress cra = new CellRangeAddress(rowNum, rowNum, 0, 4);
			sheet.addMergedRegion(cra);
			addRow(reportNameCurrent)																											.getCell(0).setCellStyle(cellStyleBold);
			addRow();

			if(includeReportHeader) {

				this.printBusiness();

				// In this branch the label cells keep the default style, while the period branch
				// makes them bold.
				addRow(rb.getString(ResourceKey.VREME_IZVESTAJA), dateTimeFormat.format(new Date()));
				addRow(rb.getString(ResourceKey.VREME_PRESEKA), dateTimeFormat.format(summary.startOfPeriod));
				addRow(rb.getString(ResourceKey.KASA), configService.settings.posName);
				addRow(rb.getString(ResourceKey.KASIR), cashier);

				addRow();
			}
		}
	}

	/**
	 * Same as the full form, with includeReportHeader set to true.
	 */
	protected void printHeader(Summary summary, String reportNameCurrent, String reportNamePeriod, Date fromDate, Date toDate, String cashier) {
		this.printHeader(summary, reportNameCurrent, reportNamePeriod, fromDate, toDate, cashier, true);
	}

	protected void printFooter() {}

	/**
	 * Values land in columns 0, 1, 2 and so on, in argument order. A value of any other type,
	 * including null, still creates a cell but leaves it blank; for example, addRow("A", 5, null)
	 * creates three cells, the third blank, and raises maxCol to at least 3.
	 */
	protected Row addRow(Object ... values) {
		Row row = sheet.createRow(rowNum++);
		int colNum = 0;
		for(Object value : values) {
			Cell cell = row.createCell(colNum++);

			if(value instanceof String) {
				cell.setCellValue((String) value);
			} else if(value instanceof Integer) {
				cell.setCellValue((Integer) value);
			} else if(value instanceof Float) {
				cell.setCellValue((Float) value);
			} else if(value instanceof Double) {
				cell.setCellValue((Double) value);
			} else if(value instanceof Date) {
				cell.setCellValue((Date) value);
			}
		}
		if(colNum > maxCol) {
			maxCol = colNum;
		}
		return row;
	}
}
