/*
 * Names a linked list of TaxRates groups as its own type.
 */
package rs.sydador.lpfr.model.taxcore;

import java.util.LinkedList;

public class TaxRatesList extends LinkedList<TaxRates> {
}
