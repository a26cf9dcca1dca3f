/*
 * Carries three last-sync values, one each for clients, articles and categories, kept as Strings
 * so binding parses no dates.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfirmSyncRequest {

    public String clientsLastSync;
    public String articlesLastSync;
    public String categoriesLastSync;

}
