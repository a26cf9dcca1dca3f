package rs.sydador.lpfr.api.endpoint.internal;

import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.internal.StatusResponse;
import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.model.taxcore.ConfigurationResponse;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.service.SecureElementService;
import rs.sydador.lpfr.service.StorageService;
import rs.sydador.lpfr.service.TaxCoreService;
import rs.sydador.lpfr.smartcard.SmartCard;

/**
 * Internal status for the administration pages and the ESIR: states of the LPFR and its
 * services, device and licence, secure element, TaxCore link, resources, alerts and the audit
 * packages kept in storage.
 */
@Secured
@Path("/api/internal/status")
public class Status {
    private static final Logger logger = LoggerFactory.getLogger(Status.class);

    /**
     * How long to wait for the card when it is busy (e.g. signing) before leaving the PIN attempts
     * out.
     */
    private static final long CardLockTimeoutMs = 2000;

    static {
        // Runs once when the class is loaded, so the handler is registered only after something
        // first loads Status.
        ApiService.registerHandler(Status.class);
    }

    /**
     * The type is written with its full package because the imported JAX-RS annotation is also
     * named Context.
     */
    @Context
    rs.sydador.lpfr.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public StatusResponse get() {
        logger.debug("Get");

        StatusResponse response = new StatusResponse();

        addStates(response);
        addDevice(response);
        addSecureElement(response);
        addTaxCore(response);

        StorageService storageService = context.storageService;
        // The service value is scaled to a percentage, e.g. 0.42 is reported as 42.0.
        response.storageUsedPercent = storageService.getStorageUsedPercent() * 100.0;
        response.batteryLevel = context.deviceService.getBatteryLevel();

        response.informations = context.alertService.getAlerts(Alert.Severity.Information);
        response.warnings = context.alertService.getAlerts(Alert.Severity.Warning);
        response.criticals = context.alertService.getAlerts(Alert.Severity.Critical);

        response.outgoingAuditPackages = storageService.getAuditPackagesByEnvironmentUid(StorageService.OutgoingScope);
        response.auditPackages = storageService.getAuditPackagesByEnvironmentUid(StorageService.AuditScope);
        response.failedAuditPackages = storageService.getAuditPackagesByEnvironmentUid(StorageService.FailedScope);

        return response;
    }

    private void addStates(StatusResponse response) {
        response.lpfrState = name(context.lpfr.getState());
        response.smartCardState = name(context.smartCardService.getState());
        response.secureElementState = name(context.secureElementService.getState());
        response.taxCoreState = name(context.taxCoreService.getState());
        // The file communication service may be absent. Its state then stays null.
        if (context.fileCommunicationService != null)
            response.fileCommunicationState = name(context.fileCommunicationService.getState());
    }

    private void addDevice(StatusResponse response) {
        response.appId = context.configService.getAppId();
        response.make = context.configService.getMake();
        response.model = context.configService.getModel();
        response.hardwareVersion = context.configService.getHardwareVersion();
        response.softwareVersion = context.configService.getSoftwareVersion();
        response.build = context.configService.getBuild();
        response.branch = context.configService.getBranch();
        response.deviceSerialNumber = context.deviceService.getSerialNumber();
        response.mrc = context.deviceService.getMrc();
        response.deviceInfo = context.deviceService.getInfo();
        response.licensed = context.fisService.isLicensed();
    }

    private void addSecureElement(StatusResponse response) {
        SecureElementService secureElementService = context.secureElementService;

        // Set before the readiness check so a pending PIN is reported even while the secure
        // element is not ready.
        response.isPinRequired = !secureElementService.isPinProvided();

        // From here on, every secure element field stays null until the element is ready.
        if (!secureElementService.isReady())
            return;

        if (secureElementService.getAppletVersion() != null)
            response.appletVersion = secureElementService.getAppletVersion().toString();
        if (secureElementService.getSecureElementVersion() != null)
            response.secureElementVersion = secureElementService.getSecureElementVersion().toString();

        response.certificate = secureElementService.getCertificateInfo();
        // Without a certificate, certificateValid stays null rather than false.
        if (secureElementService.getCertificate() != null)
            response.certificateValid = secureElementService.isCertificateValid();

        // The amounts are cleared with the card, which may go between the checks above and here
        try {
            response.amountSum = secureElementService.getAmountSumValue();
            response.amountLimit = secureElementService.getAmountLimitValue();
            response.auditRequired = secureElementService.isAuditRequired();
            response.auditMandatory = secureElementService.isAuditMandatory();
        } catch (NullPointerException e) {
            logger.debug("Secure element amounts not available");
        }

        // Read last because it may wait on the card lock.
        response.pinAttemptsLeft = getPinAttemptsLeft();
    }

    /**
     * Asks the card, when its applet can tell; null when it cannot or the card stays busy.
     */
    private Integer getPinAttemptsLeft() {
        SecureElementService secureElementService = context.secureElementService;
        if (!secureElementService.hasGetPinAttemptsLeft())
            return null;

        SmartCard smartCard = context.smartCardService.getSmartCard();
        if (smartCard == null)
            return null;

        try {
            // Waits at most two seconds, so a status request does not hang behind a long card
            // operation such as signing.
            if (!smartCard.tryLock(CardLockTimeoutMs))
                return null;
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the request thread's caller still sees the
            // interruption.
            Thread.currentThread().interrupt();
            return null;
        }
        try {
            return secureElementService.getPinAttemptsLeft();
        } catch (Exception e) {
            logger.debug("Unable to read PIN attempts left: {}", e.toString());
            return null;
        } finally {
            // Reached only after tryLock succeeded, so the lock is released exactly once.
            smartCard.unlock();
        }
    }

    private void addTaxCore(StatusResponse response) {
        TaxCoreService taxCoreService = context.taxCoreService;

        ConfigurationResponse configurationResponse = taxCoreService.getConfigurationResponse();
        // The TaxCore address is taken from the service only once a configuration with endpoints
        // is loaded. Otherwise, or when that gives null, the address from the secure element is
        // used.
        if (configurationResponse != null && configurationResponse.endpoints != null)
            response.taxCoreApi = taxCoreService.getTaxCoreApi();
        if (response.taxCoreApi == null)
            response.taxCoreApi = context.secureElementService.getTaxCoreApiBaseUri();

        response.environmentName = taxCoreService.getEnvironment();
        response.verificationUrl = taxCoreService.getVerificationUrl();

        // The last invoice number and last online time are reported only once the secure element
        // serial number is known.
        if (context.secureElementService.getSerialNumber() != null) {
            response.lastInvoiceNumber = taxCoreService.getLastInvoiceNumber();
            response.lastOnline = taxCoreService.getLastOnLine();
        }
    }

    /**
     * Null-safe. A service without a state reports null rather than throwing.
     */
    private static String name(Enum<?> value) {
        return value != null ? value.name() : null;
    }
}
