package rs.sydador.esir.middleware.model.efaktura.sef;

import java.util.LinkedList;

/**
 * A named subclass gives Jackson a concrete element type for the JSON array SEF returns.
 */
public class SalesInvoiceChangesListResponse extends LinkedList<SalesInvoiceChange> {
}
