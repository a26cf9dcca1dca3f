/*
 * Same shape as the account result but listing NbsCompany entries; Data.count defaults to 0 when
 * missing, and both levels ignore unknown properties.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NbsCompanyResult {

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Data {
        public int count;
        public List<NbsCompany> companies;
    }

    public int status;
    public String message;
    public Data data;

}
