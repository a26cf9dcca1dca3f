/*
 * Serves the secured /api/device endpoints that a point-of-sale client uses to read device and
 * licence state, fetch its access token, drive the receipt printer and cash drawer, back up and
 * restore data, and relay its own log messages. Every handler reads its collaborators from the
 * injected context, and printer handlers take a receipt printer from PrinterFactory on each call.
 * Backups go to a local path, a temporary download file or a cloud blob container. Generated
 * backup names join the brand, the context backup name, the serial number and a yyyyMMdd-HHmmss
 * timestamp, and end in .dat. After each cloud backup, and on each cloud listing, the container is
 * pruned to its newest files.
 */
package rs.sydador.esir.middleware.api.endpoint;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.glassfish.jersey.media.multipart.FormDataContentDisposition;
import org.glassfish.jersey.media.multipart.FormDataParam;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.device.DeviceHandler;
import rs.sydador.esir.middleware.model.fis.DeviceDataResponse;
import rs.sydador.esir.middleware.model.fis.DeviceTokenResponse;
import rs.sydador.esir.middleware.model.fis.GetBackupCredentialsResponse;
import rs.sydador.esir.middleware.model.fis.Licence;
import rs.sydador.esir.middleware.model.pos.BackupRestoreRequest;
import rs.sydador.esir.middleware.model.pos.BackupRestoreResponse;
import rs.sydador.esir.middleware.model.pos.DeviceResponse;
import rs.sydador.esir.middleware.model.pos.LicenceBasicInfo;
import rs.sydador.esir.middleware.model.pos.LogRequest;
import rs.sydador.esir.middleware.model.pos.PrintRequest;
import rs.sydador.esir.middleware.model.pos.PrinterStatus;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.service.FisService;
import rs.sydador.esir.middleware.system.BackupRestore;
import rs.sydador.esir.middleware.system.Utils;

/**
 * API /api/device/*
 */
@Secured
@Path("/api/device")
public class Device {
    private static final Logger logger = LoggerFactory.getLogger(Device.class);
    /**
     * Number of newest cloud backups kept: getCloudBackupFiles deletes the older ones beyond this
     * count, both after each cloud backup and on each listing request.
     */
    private final static int MAX_CLOUD_BACKUP_FILES = 3;

    /**
     * Injected by JAX-RS; it holds the services (device, config, fis, storage, theme, display)
     * that the handlers read from.
     */
    @Context
    rs.sydador.esir.middleware.system.Context context;

    /**
     * Builds a status snapshot: identity, build, branch, battery, peripherals, language and
     * licences, then the receipt printer state. A PrinterException becomes a status carrying its
     * code and message, so printer faults are reported in the body rather than failing the
     * request.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public DeviceResponse get() {
        logger.debug("Get");
        DeviceResponse deviceResponse = new DeviceResponse();
        deviceResponse.serialNumber = context.deviceService.getSerialNumber();
        deviceResponse.posId = context.deviceService.getPosId();
        deviceResponse.versionCode = context.configService.getBuild();
        deviceResponse.branch = context.configService.getBranch();
        deviceResponse.batteryLevel = context.deviceService.getBatteryLevel();
        deviceResponse.hasCamera = context.deviceService.hasCamera();
        deviceResponse.hasCustomerDisplay = context.deviceService.hasCustomerDisplay();
        deviceResponse.info = context.deviceService.getInfo();
        deviceResponse.applicationLanguage = context.configService.settings.applicationLanguage;
        deviceResponse.activeLicence = new LicenceBasicInfo(context.fisService.getActiveLicence());
        deviceResponse.licences = new LinkedList<>();
        // Each licence is reduced to a LicenceBasicInfo summary, in the order getLicences returns
        // them.
        for (Licence licence : context.fisService.getLicences()) {
            deviceResponse.licences.add(new LicenceBasicInfo(licence));
        }

        Printer printer = PrinterFactory.getInstanceForReceipts(context, null);
        try {
            // Events are read before the battery check, so they are returned even in the low-power
            // case, and checkStatus judges the printer from these same events.
            deviceResponse.printerEvents = printer.getEvents();
            // When storage reports an empty battery the printer is not queried at all and
            // ERROR_LOW_POWER is reported instead.
            if (context.storageService.isBatteryEmpty()) {
                deviceResponse.printerStatus = new PrinterStatus(StatusCode.ERROR_LOW_POWER, "Low power");
            } else {
                printer.checkStatus(deviceResponse.printerEvents);
                deviceResponse.printerStatus = new PrinterStatus(StatusCode.OK, "OK");
            }
        } catch (PrinterException e) {
            deviceResponse.printerStatus = new PrinterStatus(e.getStatusCode(), e.getMessage());
        }

        return deviceResponse;
    }

    /**
     * Returns only the data part of the fis device data; when the service returns null the entity
     * is null, which JAX-RS answers with 204 No Content.
     */
    @GET
    @Produces("application/json")
    @Path("/data")
    public DeviceDataResponse.Data getData() throws Exception {
        DeviceDataResponse response = this.context.fisService.getDeviceData();
        return response != null ? response.data : null;
    }

    /**
     * With forceFetch=true the fis service first reloads everything from the server; otherwise the
     * values it already holds are used. The licence status picks the HTTP code: Valid gives 200
     * with the token data, NotValid gives 402 when a token response exists and 503 when not,
     * DeviceNotRegistered 404, DeviceTokenAlreadyIssued 409, AuthorizationFailed 401, and any
     * other status 503. Every non-200 path sends an empty body.
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/token")
    public Response getToken(@QueryParam("forceFetch") boolean forceFetch) {
        if (forceFetch) {
            this.context.fisService.getAllDataFromServer();
        }
        String jwtToken = this.context.fisService.getJwtToken();
        List<Licence> licences = this.context.fisService.getLicences();
        Licence activeLicence = this.context.fisService.getActiveLicence();
        FisService.LicenceStatus licenceStatus = this.context.fisService.getLicenceStatus();
        DeviceTokenResponse deviceTokenResponse = this.context.fisService.getDeviceTokenResponse();
        Response.Status responseStatus;
        switch (licenceStatus) {
            case Valid:
                // A Valid status alone is not enough: a missing token response, a non-200 status
                // inside it, or a null token, licence list or active licence all give 503.
                if (deviceTokenResponse == null
                        || deviceTokenResponse.status != Response.Status.OK.getStatusCode()
                        || jwtToken == null
                        || licences == null
                        || activeLicence == null) {
                    return Response.status(Response.Status.SERVICE_UNAVAILABLE).entity("").build();
                }
                deviceTokenResponse.data.jwt = "secret";
                // The licence list and active licence read above are copied into the payload. The
                // status sent next is the token response's own, which the check above has proven
                // to be 200.
                deviceTokenResponse.data.licences = licences;
                deviceTokenResponse.data.activeLicence = activeLicence;
                return Response.status(deviceTokenResponse.status).entity(deviceTokenResponse.data).build();

            case NotValid:
                responseStatus = deviceTokenResponse != null ?
                        Response.Status.PAYMENT_REQUIRED : Response.Status.SERVICE_UNAVAILABLE;
                return Response.status(responseStatus).entity("").build();

            case DeviceNotRegistered:
                responseStatus = Response.Status.NOT_FOUND;
                return Response.status(responseStatus).entity("").build();

            case DeviceTokenAlreadyIssued:
                responseStatus = Response.Status.CONFLICT;
                return Response.status(responseStatus).entity("").build();

            case AuthorizationFailed:
                responseStatus = Response.Status.UNAUTHORIZED;
                return Response.status(responseStatus).entity("").build();

            default:
                responseStatus = Response.Status.SERVICE_UNAVAILABLE;
                return Response.status(responseStatus).entity("").build();
        }
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/print")
    public void print(final PrintRequest printRequest) {

        Printer printer = PrinterFactory.getInstanceForReceipts(context, null);

        try {
            // Set before begin so the setting is in place for the whole job.
            printer.setSkipHeaderAndFooter(true);

            printer.begin();
            if (printRequest.rawBase64 != null) {
                printer.rawBase64(printRequest.rawBase64);
            }
            if (printRequest.imagePngBase64 != null) {
                printer.imageBase64(printRequest.imagePngBase64);
            }
            if (printRequest.textLines != null) {
                for (String line : printRequest.textLines) {
                    printer.textLine(line);
                }
            }
            printer.end();
        } catch (PrinterException e) {
            logger.error("Printer exception", e);
            Utils.raiseApiErrorResponse(e.getStatusCode(), e.getMessage());
        }
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/drawer/open")
    public Response openDrawer() {
        Printer printer = PrinterFactory.getInstanceForReceipts(context, null);
        try {
            printer.openCashDrawer();
            return Response.ok().build();
        } catch (PrinterException e) {
            logger.error("Printer exception", e);
            Utils.raiseApiErrorResponse(e.getStatusCode(), e.getMessage());
        }
        return null;
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/print")
    public void closePrinter() {
        Printer printer = PrinterFactory.getInstanceForReceipts(context, null);
        printer.close();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/backup")
    public BackupRestoreResponse backup(final BackupRestoreRequest backupRestoreRequest) {
        BackupRestoreResponse response = new BackupRestoreResponse();
        if (backupRestoreRequest.cloud) {
            response.filename = backupToCloud(backupRestoreRequest.filename, backupRestoreRequest.overwrite);
        } else {
            response.filename = backupToFile(backupRestoreRequest.filename, backupRestoreRequest.overwrite);
        }
        return response;
    }

    /**
     * A null filename gets a generated name with no folder part, and the overwrite flag is passed
     * on to the device handler's blob stream.
     */
    private String backupToCloud(String filename, boolean overwrite) {
        BackupRestore backupRestore = new BackupRestore(context);
        if (filename == null) {
            String brand = this.context.themeService.getBrandLatin();
            String name = context.backupName;
            String serialNumber = this.context.deviceService.getSerialNumber();
            String date = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            filename = brand + " " + name + " " + serialNumber + "-" + date + ".dat";
        }
        logger.info("Backing up data to cloud: {}", filename);
        try {
            // Cloud credentials come from the fis service on every call, so the connection string
            // and container are not cached here.
            GetBackupCredentialsResponse bc = this.context.fisService.getBackupCredentials();
            OutputStream os = this.context.deviceService.getDeviceHandler().getCloudBlobOutputStream(
                    bc.data.connectionString, bc.data.containerName, filename, overwrite);
            try {
                backupRestore.export(os);
            } finally {
                try {
                    // Closed in finally so the blob stream is released even when export throws; a
                    // failing close is ignored.
                    os.close();
                } catch (IOException ignore) {
                }
            }
            try {
                // Pruning runs only after a successful upload, and any exception from it is
                // swallowed so the backup still returns its filename.
                getCloudBackupFiles();
            } catch (Exception ignore) {
            }
        } catch (Exception e) {
            logger.error("Exception", e);
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "backup failed: " + e);
        }
        return filename;
    }

    /**
     * The filename is used as a path; when it names a directory, a generated name is appended with
     * "/". An existing file is refused unless overwrite is set.
     */
    private String backupToFile(String filename, boolean overwrite) {
        File backupFile = new File(filename);
        BackupRestore backupRestore = new BackupRestore(context);
        if (backupFile.isDirectory()) {
            String brand = this.context.themeService.getBrandLatin();
            String name = context.backupName;
            String serialNumber = this.context.deviceService.getSerialNumber();
            String date = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
            filename += "/" + brand + " " + name + " " + serialNumber + "-" + date + ".dat";
            backupFile = new File(filename);
        }
        if (backupFile.exists() && !overwrite) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "file " + backupFile.getName() + " already exists");
            return null;
        }
        logger.info("Backing up data to file: {}", filename);
        try (FileOutputStream os = new FileOutputStream(backupFile)) {
            backupRestore.export(os);
        } catch (Exception e) {
            if (backupFile.exists()) {
                // Removes a partly written file so a failed export leaves nothing behind.
                backupFile.delete();
            }
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "backup failed: " + e);
        }
        return filename;
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/backup")
    public Response backupDownload() {
        String folder = context.tempFolder + File.separator + UUID.randomUUID();
        BackupRestore backupRestore = new BackupRestore(context);
        String brand = this.context.themeService.getBrandLatin();
        String name = context.backupName;
        String serialNumber = this.context.deviceService.getSerialNumber();
        String date = new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date());
        String filename = folder + File.separator + brand + " " + name + " " + serialNumber + "-" + date + ".dat";
        File backupFile = new File(filename);
        try {
            Utils.ensureFolder(folder);
        } catch (IOException e) {
            // The message shows the full file path, not only the folder that failed.
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Unable to create temporary folder '" + filename + "': " + e);
        }
        logger.info("Backing up data to file: {}", filename);
        try (FileOutputStream os = new FileOutputStream(backupFile)) {
            backupRestore.export(os);
        } catch (Exception e) {
            if (backupFile.exists()) {
                backupFile.delete();
            }
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "backup failed: " + e);
            return null;
        }
        return Response.ok(backupFile).header("Content-type", "application/octet-stream")
                .header("Content-Disposition", "attachment; filename=\"" + backupFile.getName() + "\"").build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/restore")
    public Response restore(BackupRestoreRequest backupRestoreRequest) {
        if (backupRestoreRequest.cloud) {
            restoreFromCloud(backupRestoreRequest.filename);
        } else {
            restoreFromFile(backupRestoreRequest.filename);
        }
        return Response.status(Response.Status.OK).build();
    }

    /**
     * The blob's size is passed to restore together with its stream, and the stream is closed in
     * finally whether restore succeeds or not.
     */
    private void restoreFromCloud(final String filename) {
        BackupRestore backupRestore = new BackupRestore(context);
        logger.info("Restoring backing from cloud: {}", filename);
        try {
            GetBackupCredentialsResponse bc = this.context.fisService.getBackupCredentials();
            DeviceHandler.InputStreamAndSize is = this.context.deviceService.getDeviceHandler().getCloudBlobInputStreamAndSize(
                    bc.data.connectionString, bc.data.containerName, filename);
            try {
                backupRestore.restore(is.inputStream, is.size);
            } finally {
                try {
                    is.inputStream.close();
                } catch (IOException ignore) {
                }
            }
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "backup failed: " + e);
        }
    }

    /**
     * A missing file is reported before any restore starts. The file length on disk is passed as
     * the size of the data.
     */
    private void restoreFromFile(final String filename) {
        File f = new File(filename);
        BackupRestore backupRestore = new BackupRestore(context);
        if (!f.exists()) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "file " + filename + " does not exist");
            return;
        }
        logger.info("Restoring data from file: {}", filename);
        try (FileInputStream is = new FileInputStream(f)) {
            backupRestore.restore(is, f.length());
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "restore failed: " + e);
        }
    }

    @POST
    @Consumes(MediaType.MULTIPART_FORM_DATA)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/restore")
    public Response restoreFileUpload(
            @FormDataParam("file") InputStream uploadedInputStream,
            @FormDataParam("file") FormDataContentDisposition fileDetail) {
        logger.info("Restoring data from uploaded file: {}", fileDetail.getFileName());
        try {
            BackupRestore backupRestore = new BackupRestore(context);
            backupRestore.restore(uploadedInputStream, fileDetail.getSize());
        } catch (Exception e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "restore failed: " + e);
        }
        return Response.status(Response.Status.OK).build();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/backup/cloud")
    public List<DeviceHandler.CloudFileInfo> backupCloudListFiles() {
        return getCloudBackupFiles();
    }

    /**
     * Sorts by createdAt in descending order, so the newest come first, then removes and deletes
     * entries from the tail until MAX_CLOUD_BACKUP_FILES remain. For example, five files lose
     * their two oldest and three are returned. The list from the device handler must be mutable,
     * since it is sorted and shrunk in place.
     */
    private List<DeviceHandler.CloudFileInfo> getCloudBackupFiles() {
        try {
            GetBackupCredentialsResponse bc = this.context.fisService.getBackupCredentials();
            List<DeviceHandler.CloudFileInfo> files = this.context.deviceService.getDeviceHandler()
                    .getCloudContainerFiles(bc.data.connectionString, bc.data.containerName);
            files.sort((first, second) -> second.createdAt.compareTo(first.createdAt));
            while (files.size() > MAX_CLOUD_BACKUP_FILES) {
                DeviceHandler.CloudFileInfo fi = files.remove(files.size() - 1);
                logger.info("Removing old cloud backup file {}", fi.name);
                this.context.deviceService.getDeviceHandler().deleteCloudFile(
                        bc.data.connectionString, bc.data.containerName, fi.name);
            }
            return files;
        } catch (Exception e) {
            logger.error("Exception", e);
            // Any failure, whether in credentials, listing or deletion, goes to
            // raiseApiErrorResponse with the exception text.
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, e.toString());
        }
        return null;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/log")
    public Response log(LogRequest logRequest) {
        switch (logRequest.level) {
            case Debug:
                logger.debug(logRequest.message);
                break;

            case Info:
                logger.info(logRequest.message);
                break;

            case Warning:
                logger.warn(logRequest.message);
                break;

            case Error:
                logger.error(logRequest.message);
                break;
        }
        return Response.ok().build();
    }

}
