/*
 * Status envelope whose Data pairs a count with a list of NbsCompanyAccount; count is an int, so
 * an absent count reads as 0.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NbsCompanyAccountResult {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public int count;
        public List<NbsCompanyAccount> accounts;
    }

    public int status;
    public String message;
    public Data data;

}
