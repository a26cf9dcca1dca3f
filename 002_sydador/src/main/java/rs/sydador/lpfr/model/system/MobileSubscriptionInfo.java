/*
 * Holds a carrier name, nullable integer mcc and mnc, and an iccId string.
 */
package rs.sydador.lpfr.model.system;

public class MobileSubscriptionInfo {
    public String carrier;

    public Integer mcc;

    public Integer mnc;

    public String iccId;
}
