/*
 * Base for reports that fill an in-memory XSSF workbook with one sheet, then return the same sheet
 * as either a base64-encoded xlsx file or CSV text. Subclasses add rows through addRow, which
 * advances rowNum and records the widest row in maxCol, and then apply the fonts and styles built
 * in the constructor. getResult must come after the last row is added. The xlsx path sizes each
 * column from its cell contents and closes the workbook once it is written.
 */
package rs.sydador.esir.middleware.report;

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

import rs.sydador.esir.middleware.model.financial.ReportRequest;
import rs.sydador.esir.middleware.model.financial.Summary;
import rs.sydador.esir.middleware.model.pos.Business;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public abstract class ReportXlsx extends Report {
	protected final XSSFWorkbook workbook;
	protected final XSSFSheet sheet;
	
	protected final Font fontNormal;
	protected final Font fontBold;
	
	protected final CellStyle cellStyleNormal;
	protected final CellStyle cellStyleBold;

	protected final CellStyle cellStyleRight;
	protected final CellStyle cellStyleRightBold;
	
	protected final CellStyle cellStyleAmount;
	protected final CellStyle cellStyleQty;
	protected final CellStyle cellStylePercent;
	
	/**
	 * rowNum is the index of the next row to create; maxCol is the largest cell count of any row
	 * and sizes the column-width array.
	 */
	protected int rowNum = 0;
	protected int maxCol = 0;
	
	public ReportXlsx(Context context, ReportRequest reportRequest) {
		super(context, reportRequest);
		
		this.workbook = new XSSFWorkbook();
		// getReportName is called before the subclass constructor body runs, so an override may
		// use only state set up by Report, such as the resource bundles.
		this.sheet = workbook.createSheet(getReportName());

		this.fontNormal = workbook.createFont();
		fontNormal.setFontName("Arial");
		fontNormal.setFontHeightInPoints((short) 10);
		
		this.fontBold = workbook.createFont();
		fontBold.setFontName("Arial");
		fontBold.setFontHeightInPoints((short) 10);
		fontBold.setBold(true);
		
		this.cellStyleNormal = workbook.createCellStyle();
		cellStyleNormal.setFont(fontNormal);
		
		this.cellStyleBold = workbook.createCellStyle();
		cellStyleBold.setFont(fontBold);
		
		this.cellStyleRight = workbook.createCellStyle();
		cellStyleRight.setFont(fontNormal);
		cellStyleRight.setAlignment(HorizontalAlignment.RIGHT);

		this.cellStyleRightBold = workbook.createCellStyle();
		cellStyleRightBold.setFont(fontBold);
		cellStyleRightBold.setAlignment(HorizontalAlignment.RIGHT);
		
		// Amounts show two decimals with grouping, quantities three, and percents turn a fraction
		// like 0.2 into 20%.
		this.cellStyleAmount = workbook.createCellStyle();
		cellStyleAmount.setFont(fontNormal);
		cellStyleAmount.setDataFormat(workbook.createDataFormat().getFormat("#,##0.00"));

		this.cellStyleQty = workbook.createCellStyle();
		cellStyleQty.setFont(fontNormal);
		cellStyleQty.setDataFormat(workbook.createDataFormat().getFormat("#,##0.000"));

		this.cellStylePercent = workbook.createCellStyle();
		cellStylePercent.setFont(fontNormal);
		cellStylePercent.setDataFormat(workbook.createDataFormat().getFormat("0.##%"));
	}

	protected String getResult() throws IOException {
		// Any format other than xlsx produces CSV.
		return reportRequest.format == ReportFactory.Format.xlsx ? getXlsxBase64Encoded() : getCsv();
	}
	
	protected String getXlsxBase64Encoded() throws IOException {
		// Every column starts with a width of 10 characters and only grows.
		int[] maxLen = new int[maxCol];
		
		DecimalFormat decimalFormat = (DecimalFormat) DecimalFormat.getInstance(locale);
		List<CellRangeAddress> mergedRegions = sheet.getMergedRegions();
		
		decimalFormat.applyPattern("#,##0.00");
		Arrays.fill(maxLen, 10);
		
        // Relies on addRow having created every row up to the last index and every cell up to each
        // row's last cell, so none is null.
        for (int i = 0; i <= sheet.getLastRowNum(); i++) {
            Row row = sheet.getRow(i);
            for (int j = 0; j < row.getLastCellNum(); j++) {
                Cell cell = row.getCell(j);
                boolean cellInMergedRegion = false;
                for (CellRangeAddress mergedRegion : mergedRegions) {
                	if (mergedRegion.isInRange(cell)) {
                		cellInMergedRegion = true;
                		break;
                	}
                }
                // Cells inside a merged region, such as the title spanning columns 0–4, are not
                // measured, so a long title does not widen column 0.
                if (!cellInMergedRegion) {
                	int len = 0;
	                switch (cell.getCellTypeEnum()) {
		                case STRING:
		                	len = cell.getStringCellValue().length();
		                    break;
		                case NUMERIC:
		                    // Numbers are measured in their "#,##0.00" form for the locale: 1234.5
		                    // becomes "1,234.50", which is 8 characters with comma grouping.
		                    len = decimalFormat.format(cell.getNumericCellValue()).length();
		                    break;
		                default:
		                	break;
	                }
	                if (len > maxLen[j]) maxLen[j] = len;
                }
            }
        }
        
        for (int i = 0; i < maxCol; i++) {
    		// POI measures width in 1/256 of a character, so 300 units per counted character leave
    		// some padding: 10 characters give a width of 3000.
    		sheet.setColumnWidth(i, (int)(((float)maxLen[i]) * 10d * 30d));
        }

        try(ByteArrayOutputStream os = new ByteArrayOutputStream()) {
		    workbook.write(os);
		    // The workbook is closed once written, so the xlsx output can be produced once per
		    // report.
		    workbook.close();
		    return Utils.base64encode(os.toByteArray());
		}
	}
	
	protected String getCsv() throws IOException {
        try(ByteArrayOutputStream os = new ByteArrayOutputStream()) {
        	// The writer and os.toString both use the platform default charset, so the bytes
        	// decode back consistently.
        	try(BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(os))) {
				CSVPrinter csv = new CSVPrinter(wr, CSVFormat.DEFAULT);
				for (int i = 0; i <= sheet.getLastRowNum(); i++) {
		            Row row = sheet.getRow(i);
		            for (int j = 0; j < row.getLastCellNum(); j++) {
		                Cell cell = row.getCell(j);
		                // Blank cells print an empty field, so later values keep their columns.
		                switch (cell.getCellTypeEnum()) {
			                case STRING:
			                	csv.print(cell.getStringCellValue());
			                    break;
			                case NUMERIC:
			                    // Numbers are written as raw doubles, for example -120.0, without
			                    // the sheet's display format.
			                    csv.print(cell.getNumericCellValue());
			                    break;
			                default:
			                	csv.print(null);
			                	break;
		                }
		            }
		            csv.println();
        		}
				// Both flushes push the buffered text into os before it is read; returning inside
				// the try reads it before the writer closes.
				csv.flush();
			    wr.flush();
			    return os.toString();
        	}
        }
	}
	
	/**
	 * Writes five bold business rows and a blank row; without a stored business the block is left
	 * out entirely.
	 */
	protected void printBusiness() { 
	    Business business = storageService.retrieveBusiness();
	    if (business == null) return;
	    	
		addRow(business.tin).getCell(0).setCellStyle(cellStyleBold);
		addRow(business.businessName).getCell(0).setCellStyle(cellStyleBold);
		addRow(business.locationName).getCell(0).setCellStyle(cellStyleBold);
		addRow(business.address).getCell(0).setCellStyle(cellStyleBold);
		addRow(business.district).getCell(0).setCellStyle(cellStyleBold);
		addRow();
	}

	/**
	 * A non-null fromDate picks the period title and bold labels, otherwise the current title is
	 * used. The merge is added before addRow, so rowNum still points at the title row. With
	 * includeReportHeader false, only the title and a blank row are written.
	 */
	protected void printHeader(Summary summary, String reportNameCurrent, String reportNamePeriod, Date fromDate, Date toDate, String cashier, boolean includeReportHeader) {
	    if (fromDate != null) {
			CellRangeAddress cra = new CellRangeAddress(rowNum, rowNum, 0, 4);
			sheet.addMergedRegion(cra);
    		addRow(reportNamePeriod, null).getCell(0).setCellStyle(cellStyleBold);
			addRow();
			
    		if (includeReportHeader) {
				printBusiness();
	        	addRow(rb.getString("VREME_IZVESTAJA"),	dateTimeFormat.format(new Date())).getCell(0).setCellStyle(cellStyleBold);
	        	addRow(getPeriodLabel(), getPeriodValue()).getCell(0).setCellStyle(cellStyleBold);
	        	addRow(rb.getString("KASA"), configService.settings.posName).getCell(0).setCellStyle(cellStyleBold);
	        	addRow(rb.getString("KASIR"), cashier).getCell(0).setCellStyle(cellStyleBold);
				addRow();
    		}
	    } else {
			CellRangeAddress cra = new CellRangeAddress(rowNum, rowNum, 0, 4);
			sheet.addMergedRegion(cra);
	    	addRow(reportNameCurrent).getCell(0).setCellStyle(cellStyleBold);
			addRow();
			
    		if (includeReportHeader) {
    			printBusiness();
    		
            	addRow(rb.getString("VREME_IZVESTAJA"),	dateTimeFormat.format(new Date()));
            	if (summary != null) addRow(rb.getString("VREME_PRESEKA"), dateTimeFormat.format(summary.startOfPeriod));
            	addRow(rb.getString("KASA"), configService.settings.posName);
            	addRow(rb.getString("KASIR"), cashier);
				addRow();
    		}
	    }
	}
	
	protected void printHeader(Summary summary, String reportNameCurrent, String reportNamePeriod, Date fromDate, Date toDate, String cashier) {
	    printHeader(summary, reportNameCurrent, reportNamePeriod, fromDate, toDate, cashier, true);
	}
	
	protected void printFooter() {
	}
	
	/**
	 * Each value fills the next column; null and any type not listed, such as BigDecimal or Long,
	 * leave a blank cell that keeps later columns in place. Every cell starts with the normal
	 * style.
	 */
	protected Row addRow(Object... values) {
	    Row row = sheet.createRow(rowNum++);
	    int colNum = 0;
	    for (Object value : values) {
	        Cell cell = row.createCell(colNum++);
	        if (value instanceof String) {
	            cell.setCellValue((String)value);
	        } else if (value instanceof Integer) {
	            cell.setCellValue((Integer)value);
	        } else if (value instanceof Float) {
	            cell.setCellValue((Float)value);
	        } else if (value instanceof Double) {
	            cell.setCellValue((Double)value);
	        } else if (value instanceof Date) {
	        	cell.setCellValue((Date)value);
	        }
	        cell.setCellStyle(cellStyleNormal);
	    }
	    if (colNum > maxCol) maxCol = colNum;
	    return row;
	}
}
