/*
 * Holds one generated report as a Base64 PNG image, a Base64 XLSX file or CSV text; null fields
 * are left out of the JSON.
 */
package rs.sydador.esir.middleware.model.financial;

import com.fasterxml.jackson.annotation.JsonInclude;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class ReportResponse {
	public String reportImagePngBase64;
	public String reportXlsxBase64;
	public String reportCsv;
}
