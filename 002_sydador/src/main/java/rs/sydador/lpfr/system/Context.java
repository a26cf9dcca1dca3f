package rs.sydador.lpfr.system;

import rs.sydador.lpfr.service.AlertService;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.service.ConfigService;
import rs.sydador.lpfr.service.DeviceService;
import rs.sydador.lpfr.service.FileCommunicationService;
import rs.sydador.lpfr.service.FisService;
import rs.sydador.lpfr.service.GidsCardService;
import rs.sydador.lpfr.service.NotificationService;
import rs.sydador.lpfr.service.SecureElementService;
import rs.sydador.lpfr.service.SmartCardService;
import rs.sydador.lpfr.service.StorageService;
import rs.sydador.lpfr.service.TaxCoreService;
import rs.sydador.lpfr.service.ThemeService;

/**
 * Shared state of one LPFR: its folders and its services. The config and theme services exist
 * from the construction of the LPFR; the others are set while the LPFR starts and stay null until
 * then.
 */
public class Context {
    /**
     * The fields are public and filled in by LPFR; any service that is not a config or theme
     * service may still be null before the first run has started it.
     */
    public LPFR lpfr;
    public String rootFolder; // absolute path to root folder (where 'data', 'log' and similar folders reside)
    public String dataFolder; // absolute path to data folder
    public String logsFolder; // absolute path to logs folder
    public String tempFolder; // absolute path to folder where temporary files reside
    public String backupName; // backup name prefix
    public String[] backupFolders; // folders used for backup/restore purposes
    /**
     * Created in the LPFR constructor and never set to null, so they are present on every run.
     */
    public ConfigService configService;
    public ThemeService themeService;
    public AlertService alertService;
    public StorageService storageService;
    public DeviceService deviceService;
    public FisService fisService;
    public SmartCardService smartCardService;
    public SecureElementService secureElementService;
    /**
     * A new instance is created on every run, so a reference kept from an earlier run points to a
     * stopped service.
     */
    public GidsCardService gidsCardService;
    public TaxCoreService taxCoreService;
    public FileCommunicationService fileCommunicationService;
    public NotificationService notificationService;
    /**
     * The run loop polls this service's isRunning() to decide whether the run has failed.
     */
    public ApiService apiService;
}
