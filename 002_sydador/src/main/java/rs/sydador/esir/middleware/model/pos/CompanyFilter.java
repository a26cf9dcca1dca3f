package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Company search criteria; every field is optional. bankAccount is "bank-account-control", e.g.
 * "160-0000000012345-67"; any other shape is ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CompanyFilter {
    /**
     * A null field places no restriction on the search.
     */
    public String name;
    public String taxId;
    public String registrationId;
    public String budgetId;
    public String bankAccount;
}
