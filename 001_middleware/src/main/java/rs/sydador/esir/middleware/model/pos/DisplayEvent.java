/*
 * Describes a display event: an Event kind plus optional receipt totals, the remaining amount and
 * the current item's details. Unknown JSON properties are ignored.
 */
package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.math.BigDecimal;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DisplayEvent {
    public Event event;

    public Integer totalItems;
    public BigDecimal totalAmount;

    public BigDecimal remainingAmount;

    public String itemName;
    public String itemUnit;
    public BigDecimal itemQuantity;
    public BigDecimal itemAmount;

    public enum Event {
        Welcome,
        ReceiptUpdated,
        ReceiptCompleted,
        Clear
    }
}
