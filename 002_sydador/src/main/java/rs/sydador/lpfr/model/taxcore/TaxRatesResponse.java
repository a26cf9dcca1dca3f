/*
 * Bundles the current tax rate group with the list of all groups.
 */
package rs.sydador.lpfr.model.taxcore;

public class TaxRatesResponse {
    public TaxRates currentTaxRates;
    public TaxRatesList allTaxRates;
}
