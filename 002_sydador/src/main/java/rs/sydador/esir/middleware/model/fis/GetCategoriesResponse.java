/*
 * Envelope returning a list of Category items with status, message and timestamp; unknown
 * properties are ignored.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetCategoriesResponse {

    public int status;
    public String message;
    public String timestamp;
    public List<Category> data;

}
