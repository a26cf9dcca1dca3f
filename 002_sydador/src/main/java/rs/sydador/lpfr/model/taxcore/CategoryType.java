package rs.sydador.lpfr.model.taxcore;

/**
 * Selects how tax is derived for a category.
 */
public enum CategoryType {
    /**
     * Tax calculated on net amount
     */
    TaxOnNet,

    /**
     * Tax calculated on total amount
     */
    TaxOnTotal,

    /**
     * Tax amount calculated on quantity
     */
    AmountOnQuantity,
}
