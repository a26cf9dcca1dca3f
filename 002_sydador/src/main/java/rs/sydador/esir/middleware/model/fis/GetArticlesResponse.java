/*
 * Envelope returning a list of Article items with status, message and timestamp; unknown
 * properties are ignored.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetArticlesResponse {

    public int status;
    public String message;
    public String timestamp;
    public List<Article> data;

}
