/*
 * Company registry entry bound from JSON, with integer code constants for companyType and
 * companyStatus declared alongside the fields. The codes are boxed Integers, so a missing value is
 * null rather than matching any constant.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class NbsCompany {

    /**
     * Status codes run from 1 to 5; for example, companyStatus 3 equals STATUS_ACTIVE. Comparing a
     * null companyStatus with == throws NullPointerException.
     */
    public static final int STATUS_REGISTRATION_IN_PROGRESS = 1;
    public static final int STATUS_TRANSLATION_IN_PROGRESS = 2;
    public static final int STATUS_ACTIVE = 3;
    public static final int STATUS_DELETED_FROM_REGISTRY = 4;
    public static final int STATUS_UNKNOWN = 5;

    /**
     * Type codes 1 to 3 for companyType, compared in the same way as the status codes.
     */
    public static final int TYPE_BUSINESS = 1;
    public static final int TYPE_ENTREPRENEUR = 2;
    public static final int TYPE_UNDEFINED = 3;

    public String name;
    public String shortName;
    public String address;
    public String city;
    public String municipality;
    public String region;
    public String postalCode;
    public String taxId;
    public String registrationId;
    public String activityName;
    public Integer companyType; // see TYPE_*
    public Integer companyStatus; // see STATUS_*

}
