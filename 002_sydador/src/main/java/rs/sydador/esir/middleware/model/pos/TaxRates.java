/*
 * Models one tax rate group: the time it takes effect, its group id, and its categories. Each
 * category holds an order id and labelled BigDecimal rates. The ignoreUnknown rule is on the outer
 * class only and does not carry over to the nested classes.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import rs.sydador.esir.middleware.api.CustomCategoryTypeDeserializer;
import rs.sydador.esir.middleware.api.CustomDateDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TaxRates {

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date validFrom;

    public int groupId;
    public List<TaxCategory> taxCategories;

    public static class TaxRate {
        /**
         * BigDecimal keeps the rate exactly as the JSON text gives it, with no binary rounding.
         */
        public BigDecimal rate;
        public String label;
    }

    public static class TaxCategory {
        public String name;
        @JsonDeserialize(using = CustomCategoryTypeDeserializer.class)
        public int categoryType;
        public List<TaxRate> taxRates;
        public int orderId;
    }
}
