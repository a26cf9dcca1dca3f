/*
 * Holds terminal configuration read from a reply: application version, serial number, profile and
 * a list of acquirer identifiers. Unknown JSON properties are ignored on read.
 */
package rs.sydador.esir.middleware.eftpos.protocol.payten.apos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Config {
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public static class AcquirerData {
        public String acquirerMid;
        public String acquirerName;
        public String acquirerTid;
    }

    public String applicationVersion;
    public String serialNumber;
    public String profileId;

    /**
     * Stays null when the reply carries no acquirer list.
     */
    public List<AcquirerData> acquirerData;
}
