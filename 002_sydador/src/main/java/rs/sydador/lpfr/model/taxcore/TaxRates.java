/*
 * Describes one tax rate group valid from a given moment: a group id and its categories, each with
 * a name, an integer category type, an order id and labelled decimal rates. Undeclared JSON
 * properties are ignored.
 */
package rs.sydador.lpfr.model.taxcore;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import rs.sydador.lpfr.api.CustomDateDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaxRates {
    /**
     * Writing uses this pattern in the Europe/Belgrade zone, while reading goes through
     * CustomDateDeserializer instead.
     */
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date validFrom;

    public int groupId;
    public List<TaxCategory> taxCategories;

    public static class TaxCategory {
        public String name;
        public int categoryType;
        public List<TaxRate> taxRates;
        public int orderId;
    }

    public static class TaxRate {
        public BigDecimal rate;
        public String label;
    }
}
