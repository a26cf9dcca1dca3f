/*
 * Treats a configured folder as external storage. processCommands reads a JSON commands file named
 * after the secure element's serial number, runs it through TaxCoreService and writes a matching
 * results file beside it. copyAuditFiles copies every stored audit package, grouped by uid, into a
 * per-uid subfolder. For the installed secure element it also writes a proof-of-audit request file
 * when a PIN has been provided. Both methods log failures and continue, returning false if any
 * step failed.
 */
package rs.sydador.lpfr.externalstorage;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.internal.StatusResponse;
import rs.sydador.lpfr.model.taxcore.CommandsExecutionResults;
import rs.sydador.lpfr.model.taxcore.CommandsResponse;
import rs.sydador.lpfr.model.taxcore.ProofOfAuditRequest;
import rs.sydador.lpfr.service.ConfigService;
import rs.sydador.lpfr.service.SecureElementService;
import rs.sydador.lpfr.service.StorageService;
import rs.sydador.lpfr.service.TaxCoreService;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

public class ExternalStorageGeneric extends ExternalStorageHandler {
    private static final Logger logger = LoggerFactory.getLogger(ExternalStorageGeneric.class);

    private final ConfigService configService;
    private final StorageService storageService;
    private final SecureElementService secureElementService;
    private final TaxCoreService taxCoreService;

    static {
        // Registers at class load; the factory keeps only the last class registered.
        ExternalStorageFactory.register(ExternalStorageGeneric.class);
    }

    public ExternalStorageGeneric(Context context) {
        super(context);

        this.configService = context.configService;
        this.storageService = context.storageService;
        this.secureElementService = context.secureElementService;
        this.taxCoreService = context.taxCoreService;
    }


    @Override
    public boolean isExternalStoragePresent() {
        // Present only when a folder path is configured and names an existing directory; a path to
        // a plain file counts as absent.
        return
                !Utils.isNullOrEmpty(this.configService.settings.externalStorageFolder) &&
                new File(this.configService.settings.externalStorageFolder).isDirectory();
    }

    @Override
    public boolean processCommands() {
        logger.info ("Processing commands from external storage");

        File folder = new File(this.configService.settings.externalStorageFolder);
        // listFiles returns null when the path is not a readable directory, such as when no folder
        // is configured; that case is handled like an empty folder.
        File[] files = folder.listFiles();

        if (files == null || files.length == 0) {
            logger.warn ("No file found on external storage");
            // An empty folder or a missing secure element is not treated as an error, so callers
            // see success although nothing was done.
            return true;
        }

        if (!this.secureElementService.isReady()) {
            logger.warn ("No secure element present, skipping commands");
            return true;
        }

        // For serial "ABC", only "ABC.commands" is processed and its output goes to "ABC.results";
        // files for other secure elements are ignored.
        var commandsFileName = this.secureElementService.getSerialNumber() + ".commands";
        var resultsFileName = this.secureElementService.getSerialNumber() + ".results";

        var hasErrors = false;

        for (var f : files) {
            logger.debug("Found external storage file: {}", f.getName());

            if (!f.getName().equals(commandsFileName))
                continue;

            try {
                logger.info("Found commands file: {}", f.getAbsolutePath());

                ObjectMapper objectMapper = new ObjectMapper();
                // Commands files may carry fields that CommandsResponse does not declare; ignoring
                // them keeps such files from failing to parse.
                objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

                CommandsResponse commands = objectMapper.readValue(f, CommandsResponse.class);
                CommandsExecutionResults results = this.taxCoreService.processCommands(commands);

                File resultsFile = new File(this.configService.settings.externalStorageFolder + File.separator + resultsFileName);

                logger.info("Saving results to file {}", resultsFile.getAbsolutePath());

                // Written to the root of the storage folder, overwriting any earlier results file
                // of the same name.
                objectMapper.writeValue(resultsFile, results);

                logger.info("Successfully finished processing commands file");

            } catch (IOException e) {
                logger.error("Exception", e);
                // Only IOException is caught and flagged; unchecked exceptions from command
                // processing propagate to the caller.
                hasErrors = true;
            }
        }

        return !hasErrors;
    }

    @Override
    public boolean copyAuditFiles (Progress progress) {
        logger.info("Copying audit files to external storage");

        // Package lists come from both the "audit" and "outgoing" scopes for the current
        // environment, each keyed by uid.
        Map<String, List<StatusResponse.FileInfo>> uidsAudit = this.storageService.getAuditPackagesByUid(
                "audit", this.taxCoreService.getEnvironment());
        Map<String, List<StatusResponse.FileInfo>> uidsOutgoing = this.storageService.getAuditPackagesByUid(
                "outgoing", this.taxCoreService.getEnvironment());

        // Taking the union means a uid present in only one scope still gets its folder.
        var uids = new HashSet<String>();
        var hasErrors = false;

        uids.addAll(uidsAudit.keySet());
        uids.addAll(uidsOutgoing.keySet());

        // enumerate device uids
        for (var uid : uids) {
            var destinationFolder = this.configService.settings.externalStorageFolder + File.separator + uid;

            List<StatusResponse.FileInfo> auditPackageNamesOutgoing = uidsOutgoing.getOrDefault(uid, new LinkedList<>());
            List<StatusResponse.FileInfo> auditPackageNamesAudit = uidsAudit.getOrDefault(uid, new LinkedList<>());

            var auditPackages = new LinkedList<StatusResponse.FileInfo>();
            // Outgoing packages are listed first, then audit ones, which fixes the copy order.
            auditPackages.addAll(auditPackageNamesOutgoing);
            auditPackages.addAll(auditPackageNamesAudit);

            logger.info("Processing {}", uid);

            // create directory for the uid (ensure folder)
            try {
                Utils.ensureFolder(destinationFolder);
            } catch (IOException e) {
                logger.error("Exception", e);
                hasErrors = true;
                // A uid whose folder cannot be created is skipped entirely, while the remaining
                // uids are still processed.
                continue;
            }

            // generate installed device arp file
            if (uid.equals(this.secureElementService.getSerialNumber()) && this.secureElementService.isPinProvided()) {
                logger.info("Generating {}.arp file", uid);

                try {
                    ProofOfAuditRequest auditRequestPayload = this.taxCoreService.startAuditFileCommunication();
                    File arpFile = new File(destinationFolder + File.separator + uid + ".arp");

                    ObjectMapper objectMapper = new ObjectMapper();
                    objectMapper.writeValue(arpFile, auditRequestPayload);
                } catch (Exception e) {
                    logger.error("Exception", e);
                    // A failure here is flagged, but the packages for this uid are still copied.
                    hasErrors = true;
                }
            }

            // copy device audit files
            var current = 0;

            for (StatusResponse.FileInfo auditPackage : auditPackages) {
                try {
                    String auditPackageName = auditPackage.objectName;
                    // Each package is written as name.json inside its uid folder.
                    File destination = new File(destinationFolder + File.separator + auditPackageName + ".json");
                    // Packages found in "outgoing" are read from there; all others are read from
                    // "audit".
                    String scope = this.storageService.exists(auditPackageName, uid, "outgoing") ?
                            "outgoing" : "audit";

                    this.storageService.copy(auditPackageName, uid, scope, destination);

                    // The counter advances only after successful copies, and the total is this
                    // uid's package count, so progress restarts for each uid; three packages
                    // report 1/3, 2/3, 3/3, and a failed copy leaves the count short of the total.
                    if(progress != null) {
                        current ++;
                        progress.publish(current, auditPackages.size());
                    }
                } catch (IOException e) {
                    logger.error("Exception", e);
                    hasErrors = true;
                }
            }
        }

        return !hasErrors;
    }
}
