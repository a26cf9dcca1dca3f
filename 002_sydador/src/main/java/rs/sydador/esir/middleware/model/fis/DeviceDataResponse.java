/*
 * Wraps device details in a status envelope, where status, error, message and timestamp sit beside
 * a nested Data object. Data holds serial, device and company names, and header, footer and memo
 * image and text fields. Data has no ignore-unknown annotation of its own, unlike the outer class.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DeviceDataResponse {

    public static class Data {
        public String serial;
        public String deviceName;
        public String deviceModel;
        public String companyName;
        public String headerImage;
        public String headerText;
        public String footerImage;
        public String footerText;
        public String memoImage;
        public String receiptLandingPage;
    }

    public int status;
    public String error;
    public String message;
    public String timestamp;
    public Data data;

}
