/*
 * Fields for emailing an invoice: an image string, bill number, url, recipient and sender name,
 * with unknown properties ignored.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EmailInvoiceRequest {
    public String base64Image;
    public String billNumber;
    public String url;
    public String recipient;
    public String senderName;
}
