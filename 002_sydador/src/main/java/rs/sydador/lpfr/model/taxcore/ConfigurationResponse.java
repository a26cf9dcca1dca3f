/*
 * Receives configuration JSON: organization and address text, server time zone, environment name,
 * logo, NTP server, supported languages and a nested set of endpoint URLs. Properties not declared
 * here are ignored when reading.
 */
package rs.sydador.lpfr.model.taxcore;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConfigurationResponse {

    public String organizationName;
    public String serverTimeZone;
    public String street;
    public String city;
    public String country;
    public Endpoints endpoints;
    public String environmentName;
    public String logo;
    public String ntpServer;
    public String[] supportedLanguages;

    public static class Endpoints {
        public String taxpayerAdminPortal;
        public String taxCoreApi;
        public String vsdc;
        public String root;
    }
}
