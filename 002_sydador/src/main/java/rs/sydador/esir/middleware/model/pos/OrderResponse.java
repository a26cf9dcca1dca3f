package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply to a printed order. It has no fields and is written as {}; the annotation also marks the
 * class as meant for JSON, so the empty bean is serialized instead of rejected.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderResponse {
}
