/*
 * Debug endpoints that all work through the injected context. They can force feature flags, render
 * a receipt as PNG, PDF or HTML (and optionally print or save it), and list, download or delete
 * files under the root folder. They can also read and change alerts, report the sync queue size
 * and database version, run or roll back migrations, and run a query on the UI database, returning
 * its row count. Every file path goes through resolveInRoot, which keeps the result under
 * context.rootFolder or answers 404.
 */
package rs.sydador.esir.middleware.api.endpoint;

import static rs.sydador.esir.middleware.system.Utils.getAllFiles;
import static rs.sydador.esir.middleware.system.Utils.raiseApiErrorResponse;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.Response.ResponseBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.AlertsUpdate;
import rs.sydador.esir.middleware.model.pos.DebugInfoResponse;
import rs.sydador.esir.middleware.model.pos.DebugMigrationResponse;
import rs.sydador.esir.middleware.model.pos.ImageFormat;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.SqlRequest;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.system.Alert;
import rs.sydador.esir.middleware.model.system.Alert.Severity;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.receipt.Receipt;
import rs.sydador.esir.middleware.receipt.Receipt.Layout;
import rs.sydador.esir.middleware.receipt.ReceiptInvoice;
import rs.sydador.esir.middleware.report.ReportHtml;
import rs.sydador.esir.middleware.system.Utils;

@Secured
@Path("/api/debug")
public class Debug {
    private static final Logger logger = LoggerFactory.getLogger(Debug.class);

    /**
     * Injected context giving access to the printer, alert, migration, sync and database services,
     * plus the root folder.
     */
    @Context
    rs.sydador.esir.middleware.system.Context context;

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/set-features")
    public Response setFeatures(List<String> features) {
        // The list is passed to fisService as is; the reply is 200 with an empty body.
        context.fisService.setForcedFeatures(features);
        return Response.ok().build();
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/render-receipt")
    public Response renderReceipt(InvoicePrintRequest invoicePrintRequest, @QueryParam("print") boolean print, @QueryParam("saveToFile") String filename, @QueryParam("receiptLayout") Layout layout, @QueryParam("imageFormat") ImageFormat imageFormat) {
        // The printer is chosen by the name given in the request.
        Printer printer = PrinterFactory.getInstanceForReceipts(context, invoicePrintRequest.printerName);
        try {
            String imageBase64 = null;
            // A missing imageFormat makes this switch throw NullPointerException, which the outer
            // catch turns into an ERROR_OTHER response.
            switch (imageFormat) {
                case Png:
                    // With print=false the printer only renders. In both cases the image is read
                    // back from the printer after Receipt.print has drawn onto it.
                    printer.setRenderOnly(!print);
                    Receipt.print(context, printer, invoicePrintRequest, layout);
                    imageBase64 = printer.getImagePngBase64();
                    break;
                case Pdf:
                    // Only the Slip layout makes its PDF through the printer. Other layouts build
                    // the receipt HTML with a 250x250 QR code of the verification URL and convert
                    // that HTML to PDF.
                    if (layout == Layout.Slip) {
                        printer.setRenderOnly(!print);
                        Receipt.print(context, printer, invoicePrintRequest, layout);
                        imageBase64 = printer.getImagePdfBase64();
                    } else {
                        String qrCode = printer.generateQrCodeGifBase64(invoicePrintRequest.invoiceResponse.verificationUrl, 250, 250);
                        ReceiptInvoice receiptInvoice = new ReceiptInvoice(context, invoicePrintRequest);
                        String html = receiptInvoice.renderHtml(printer, false, qrCode);
                        imageBase64 = ReportHtml.htmlToPdfBase64(html, context.configService.getApplicationResourceBundle());
                    }
                    break;
                case Html: {
                    String qrCode = printer.generateQrCodeGifBase64(invoicePrintRequest.invoiceResponse.verificationUrl, 250, 250);
                    ReceiptInvoice receiptInvoice = new ReceiptInvoice(context, invoicePrintRequest);
                    imageBase64 = receiptInvoice.renderHtml(printer, false, qrCode);
                    break;
                }
            }
            // saveToFile is optional and is resolved under the root folder. A write failure
            // becomes a PrinterException, which the outer catch turns into the API error.
            if (filename != null)
                try (FileOutputStream os = new FileOutputStream(resolveInRoot(filename))) {
                    os.write(imageFormat != ImageFormat.Html ? Utils.base64decode(imageBase64) : imageBase64.getBytes(StandardCharsets.UTF_8));
                    os.flush();
                } catch (Exception ex) {
                    throw new PrinterException(StatusCode.ERROR_OTHER, ex.getMessage());
                }
            // The content is wrapped in double quotes so the JSON reply is a single string value.
            return Response.ok().entity('"' + imageBase64 + '"').build();
        } catch (Exception ex) {
            raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Exception: " + ex);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fs/ls")
    public List<FileInfo> list(@QueryParam("path") String path, @QueryParam("recursive") boolean recursive) {
        List<FileInfo> result = new LinkedList<>();
        // A null path lists the root folder itself; recursive is passed to getAllFiles.
        List<File> files = getAllFiles(resolveInRoot(path == null ? "" : path).getPath(), recursive);
        for (File file : files)
            result.add(new FileInfo(file));
        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fs/rm")
    public Response remove(@QueryParam("path") String path) {
        File file = resolveInRoot(path);
        String filename = file.getPath();
        // Only existing regular files are deleted; directories and missing paths give 404. The
        // delete result is logged, and the reply is 200 either way.
        if (file.exists() && file.isFile()) {
            boolean success = file.delete();
            logger.warn("Deleting file {}: {}", filename, success);
            return Response.ok().build();
        } else
            throw new NotFoundException();
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fs/cat")
    public Response download(@QueryParam("path") String path) {
        File file = resolveInRoot(path);
        if (file.exists() && file.isFile()) {
            ResponseBuilder response = Response.ok(file);
            // Content-Disposition makes clients save the file under its own name.
            response.header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            return response.build();
        } else
            throw new NotFoundException();
    }

    /**
     * Joins the root folder and the path, then makes both absolute and normalized, so ".."
     * segments collapse before the prefix check. For example, with root "data" and path "../x" the
     * result lies beside data, not inside it, and NotFoundException is thrown.
     */
    private File resolveInRoot(String path) {
        java.nio.file.Path base = Paths.get(context.rootFolder + "/").toAbsolutePath().normalize();
        java.nio.file.Path resolved = Paths.get(context.rootFolder + "/" + path).toAbsolutePath().normalize();
        if (!resolved.startsWith(base))
            throw new NotFoundException();
        return resolved.toFile();
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/alerts")
    public AlertsUpdate getAlerts() {

        // One list for each severity: information, warning and critical.
        return new AlertsUpdate(
            context.alertService.getAlerts(Severity.Information),
            context.alertService.getAlerts(Severity.Warning),
            context.alertService.getAlerts(Severity.Critical));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/alerts")
    public Response setAlert(Alert alert) {
        // POST passes true to setAlert and DELETE passes false; the alert body is used as given.
        context.alertService.setAlert(alert, true);
        return Response.ok().build();
    }

    @DELETE
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/alerts")
    public Response removeAlert(Alert alert) {
        context.alertService.setAlert(alert, false);
        return Response.ok().build();
    }

    /**
     * JSON shape of one entry in the /fs/ls listing. lastModified is sent as a formatted string in
     * the Europe/Belgrade time zone.
     */
    public static class FileInfo {
        public String name;
        public boolean isDirectory;
        public long size;
        @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
        public Date lastModified;
        public boolean canRead;
        public boolean canWrite;
        public boolean canExecute;
        public FileInfo(File file) {
            this.name = file.getName();
            this.isDirectory = file.isDirectory();
            // File.length gives 0 for a missing file and an unspecified value for a directory.
            this.size = file.length();
            // A missing file has lastModified 0, so it shows as the epoch.
            this.lastModified = new Date(file.lastModified());
            this.canRead = file.canRead();
            this.canWrite = file.canWrite();
            this.canExecute = file.canExecute();
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/info")
    public DebugInfoResponse getDebugInfo() throws SQLException {
        DebugInfoResponse response = new DebugInfoResponse();

        response.syncQueueSize = context.syncDb.getSyncQueueSize();
        response.databaseVersion = context.migrationDb.getMigrationVersion();

        return response;
    }

    @PATCH
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/migration")
    public DebugMigrationResponse executeMigration() throws Exception {
        DebugMigrationResponse response = new DebugMigrationResponse();

        // The version is read before and after, so the caller sees what changed; both are equal
        // when no migration ran.
        response.lastVersion = context.migrationDb.getMigrationVersion();
        context.migrationDb.executeMigrations();
        response.currentVersion = context.migrationDb.getMigrationVersion();

        return response;
    }

    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/migration")
    public DebugMigrationResponse rollbackLastMigration() throws Exception {
        DebugMigrationResponse response = new DebugMigrationResponse();

        response.lastVersion = context.migrationDb.getMigrationVersion();
        // Same before-and-after reading as executeMigration, around a single rollback step.
        context.migrationDb.rollbackLastMigration();
        response.currentVersion = context.migrationDb.getMigrationVersion();

        return response;
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/sql/ui")
    public Integer sqlExecute(SqlRequest sqlRequest) throws SQLException {
        // The borrowed connection is released in finally, even when the query fails. The statement
        // and result set are closed first by their try-with-resources blocks.
        Connection connection = context.databaseService.getUiDbConnection();
        try (Statement statement = connection.createStatement()) {
            int count = 0;
            // executeQuery expects a query that returns rows; the rows are only counted, never
            // returned.
            try (ResultSet rs = statement.executeQuery(sqlRequest.query)) {
                while (rs.next()) count++;
            }
            return count;
        } finally {
            context.databaseService.releaseUiDbConnection(connection);
        }
    }

}
