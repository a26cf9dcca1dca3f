/*
 * Adds a referenceId to InvoiceRequest. JSON property names bind regardless of case, so
 * ReferenceID or REFERENCEID fill referenceId, and unknown properties are skipped.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonFormat(with = {JsonFormat.Feature.ACCEPT_CASE_INSENSITIVE_PROPERTIES})
public class SkiDataInvoiceRequest extends InvoiceRequest {
    public String referenceId;
}
