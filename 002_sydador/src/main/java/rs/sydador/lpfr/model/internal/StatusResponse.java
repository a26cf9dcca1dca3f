package rs.sydador.lpfr.model.internal;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.io.File;
import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.model.system.CertificateInfo;

/**
 * Body of GET /api/internal/status: the state of the LPFR and its services, the secure element
 * and the stored audit packages, for the administration pages and the ESIR.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class StatusResponse {

    /**
     * A stored object file; objectName is the file name without its ".json" extension, as passed
     * to StorageService.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class FileInfo {
        public String objectName;
        public long size;

        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
        public Date lastModified;

        public FileInfo() {
        }

        public FileInfo(File file) {
            String name = file.getName();
            // E.g. "a.b.json" gives "a.b". ".json" keeps its whole name because pos is 0, and "a."
            // keeps "a." because the dot is last.
            int pos = name.lastIndexOf('.');
            // Only the last extension is stripped, the same way StorageService.list names objects.
            objectName = pos > 0 && pos < name.length() - 1 ? name.substring(0, pos) : name;
            // File.length and File.lastModified return 0 for a file that is gone, so a vanished
            // file shows size 0 and an epoch-zero date.
            size = file.length();
            lastModified = new Date(file.lastModified());
        }
    }

    // LPFR and service states (enum constant names)
    public String lpfrState;
    public String smartCardState;
    public String secureElementState;
    public String taxCoreState;
    /**
     * Null when the device has no file communication service.
     */
    public String fileCommunicationState;

    // Device and application identity
    public String appId;
    public String make;
    public String model;
    public String hardwareVersion;
    public String softwareVersion;
    /**
     * Boxed types let Status leave a value null when it is unknown, instead of reporting 0 or
     * false.
     */
    public Integer build;
    public String branch;
    public String deviceSerialNumber;
    public String mrc;
    public String deviceInfo;
    public Boolean licensed;

    // Secure element
    public Boolean isPinRequired;
    /**
     * Null when the applet cannot report it, the card is missing, or the card stayed busy past the
     * lock timeout.
     */
    public Integer pinAttemptsLeft;
    public String appletVersion;
    public String secureElementVersion;
    public CertificateInfo certificate;
    /**
     * Null when there is no certificate or the secure element is not ready.
     */
    public Boolean certificateValid;
    /**
     * The amount and audit fields are null when the secure element is not ready or its amounts are
     * unavailable.
     */
    public BigDecimal amountSum;
    public BigDecimal amountLimit;
    public Boolean auditRequired;
    public Boolean auditMandatory;

    // TaxCore
    public String taxCoreApi;
    public String environmentName;
    public String verificationUrl;
    public String lastInvoiceNumber;

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    public Date lastOnline;

    // Resources
    public Double storageUsedPercent;
    /**
     * storageUsedPercent above is already on a 0 to 100 scale.
     */
    public Integer batteryLevel;

    // Alerts by severity
    public Set<Alert.Type> informations;
    public Set<Alert.Type> warnings;
    public Set<Alert.Type> criticals;

    /**
     * Audit packages by environment name, then secure element uid, for the scopes "outgoing"
     * (waiting for upload), "audit" and "failed".
     */
    public Map<String, Map<String, List<FileInfo>>> outgoingAuditPackages;
    public Map<String, Map<String, List<FileInfo>>> auditPackages;
    public Map<String, Map<String, List<FileInfo>>> failedAuditPackages;
}
