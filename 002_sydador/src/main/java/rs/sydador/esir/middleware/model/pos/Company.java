package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonAutoDetect;

/**
 * A company found in the NBS register, the SEF register or both. The getters exist for sorting:
 * they return "" for a missing value, so entries with gaps still compare. JSON uses the fields
 * only, so a missing value stays null there.
 */
@JsonAutoDetect(getterVisibility = JsonAutoDetect.Visibility.NONE)
public class Company {
    public String name;
    public String address;
    public String city;
    public String taxId;
    public String registrationId;
    public String budgetId;
    /**
     * address, city and bankAccount have no null-safe getter, unlike the sortable fields.
     */
    public String bankAccount;

    /**
     * Null becomes "", so comparators never meet null. A nameless company sorts before any named
     * one.
     */
    public String getName() {
        return name != null ? name : "";
    }

    public String getTaxId() {
        return taxId != null ? taxId : "";
    }

    public String getRegistrationId() {
        return registrationId != null ? registrationId : "";
    }

    public String getBudgetId() {
        return budgetId != null ? budgetId : "";
    }
}
