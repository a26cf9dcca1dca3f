package rs.sydador.lpfr.model.taxcore;

/**
 * key and iv travel with the payload as strings.
 */
public class AuditPackage {
    public String key;

    public String iv;

    public String payload;

    // Invoice number of packaged invoice
    public String invoiceNumber;
}
