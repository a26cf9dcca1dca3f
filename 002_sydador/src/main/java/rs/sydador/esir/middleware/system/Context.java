package rs.sydador.esir.middleware.system;

import java.util.HashMap;
import java.util.Map;

import rs.sydador.esir.middleware.database.MigrationDb;
import rs.sydador.esir.middleware.database.SefDb;
import rs.sydador.esir.middleware.database.SyncDb;
import rs.sydador.esir.middleware.database.UiDb;
import rs.sydador.esir.middleware.model.system.Platform;
import rs.sydador.esir.middleware.service.AlertService;
import rs.sydador.esir.middleware.service.ApiService;
import rs.sydador.esir.middleware.service.BnvService;
import rs.sydador.esir.middleware.service.ConfigService;
import rs.sydador.esir.middleware.service.DatabaseService;
import rs.sydador.esir.middleware.service.DeviceService;
import rs.sydador.esir.middleware.service.DisplayService;
import rs.sydador.esir.middleware.service.EFakturaService;
import rs.sydador.esir.middleware.service.EftPosService;
import rs.sydador.esir.middleware.service.FinancialService;
import rs.sydador.esir.middleware.service.FisService;
import rs.sydador.esir.middleware.service.NotificationService;
import rs.sydador.esir.middleware.service.RequestsQueueService;
import rs.sydador.esir.middleware.service.ScaleService;
import rs.sydador.esir.middleware.service.StorageService;
import rs.sydador.esir.middleware.service.SyncService;
import rs.sydador.esir.middleware.service.ThemeService;

/**
 * Shared holder for platform paths and service references, filled by the caller and read by
 * components such as BackupRestore.
 */
public class Context {
    public Platform platform;
    /**
     * Export canonicalizes this path before using it as the prefix of every archived file.
     */
    public String rootFolder; // absolute path to root folder (where 'data', 'log' and similar folders reside)
    public String dataFolder; // absolute path to data folder
    public String uiDbFolder; // absolute path to UI database folder
    public String logsFolder; // absolute path to logs folder
    /**
     * Restore creates and removes its own "restore-<uuid>" subfolder here.
     */
    public String tempFolder; // absolute path to folder where temporary files reside
    public String backupName; // backup name prefix
    /**
     * Each name is matched between separators during export and joined with "/" under rootFolder
     * during restore.
     */
    public String[] backupFolders; // folders relative to root backup folder used for backup/restore purposes
    public ESIRMW esirmw;
    public ThemeService themeService;
    public ConfigService configService; // reference to config service
    public DatabaseService databaseService; // reference to database service
    public MigrationDb migrationDb; // database migrations
    public SefDb sefDb; // currently loaded SEF db
    public SyncDb syncDb; // currently loaded SYNC db
    public UiDb uiDb; // currently loaded UI db
    public DeviceService deviceService;
    public AlertService alertService;
    public NotificationService notificationService;
    public DisplayService displayService;
    public ScaleService scaleService;
    public BnvService bnvService;
    public EftPosService eftPosService;
    public FinancialService financialService;
    public StorageService storageService;
    public FisService fisService;
    public EFakturaService eFakturaService;
    public SyncService syncService;
    public RequestsQueueService requestsQueueService;
    public ApiService apiService;

    /**
     * Free-form values keyed by string. The HashMap has no synchronization.
     */
    private final Map<String, Object> data = new HashMap<>();

    public void addData(String key, Object o) {
        data.put(key, o);
    }

    public Object getData(String key) {
        return data.get(key);
    }

    public void removeData(String key) {
        data.remove(key);
    }

    public boolean containsData(String key) {
        return data.containsKey(key);
    }



}
