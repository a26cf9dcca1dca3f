/*
 * Describes one sales article as exchanged in JSON, with unknown incoming properties ignored.
 * Price and quantity are exact BigDecimal values, and separate money and quantity serializers
 * decide how each is written. Tax groups are held as one String but use a custom serializer and
 * deserializer pair.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import java.math.BigDecimal;

import rs.sydador.esir.middleware.api.CustomTaxGroupsDeserializer;
import rs.sydador.esir.middleware.api.CustomTaxGroupsSerializer;
import rs.sydador.esir.middleware.api.MoneySerializer;
import rs.sydador.esir.middleware.api.QuantitySerializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Article {

    public String uuid;
    public String name;
    public String uom; //unit of measurement
    public Integer articleId;

    /**
     * BigDecimal keeps the decimal amount without binary rounding; only the written form is
     * customized, and reading uses default binding.
     */
    @JsonSerialize(using = MoneySerializer.class)
    public BigDecimal price;

    public boolean priceLocked;
    @JsonSerialize(using = QuantitySerializer.class)
    public BigDecimal qty;

    /**
     * Only this field has a custom deserializer, so reading and writing here must be changed
     * together to stay compatible.
     */
    @JsonSerialize(using = CustomTaxGroupsSerializer.class)
    @JsonDeserialize(using = CustomTaxGroupsDeserializer.class)
    public String taxGroups;

    public String gtin; //Global Trade Item Number, EAN

    public String taxCategory;
    public String taxReason;

    public String categoryUuid;
    public String externalId;

    public int status;

}
