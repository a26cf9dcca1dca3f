package rs.sydador.esir.middleware.model.financial;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.util.Date;
import java.util.List;

import rs.sydador.esir.middleware.api.CustomDateDeserializer;
import rs.sydador.esir.middleware.financial.ReportFactory;
import rs.sydador.esir.middleware.model.pos.InvoiceType;

/**
 * Parameters of a financial report. type is set by the endpoint that was called. One date alone
 * means that single day. The report is only rendered unless print is set, and is also e-mailed
 * when email is given.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ReportRequest {
    public String language;
    /**
     * Set from the endpoint that was called, not taken from the client.
     */
    public ReportFactory.Type type;
    public ReportFactory.Format format;

    /**
     * Read through CustomDateDeserializer. The pattern and Belgrade zone shape the written form.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date fromDate;

    /**
     * If only one of fromDate and toDate is given, the report covers that single day.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date toDate;

    public String cashier;

    /**
     * Limits a transactions report to these invoice types; null or empty means all types.
     */
    public List<InvoiceType> invoiceTypes;

    /**
     * Leaves out lines whose amount is zero.
     */
    public boolean skipEmptyLines;

    /**
     * false only renders the report, and true also prints it.
     */
    public boolean print;
    /**
     * A null email means no mail is sent.
     */
    public String email;
}
