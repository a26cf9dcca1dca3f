/*
 * Endpoints under /api/debug for remote diagnosis. They render or print a receipt and return its
 * image, list and download files within context.rootFolder, and read, set or clear alerts held by
 * context.alertService. Every file path goes through resolveInRootFolder, which answers 404 for
 * anything outside the root. Listed files are turned into FileInfo records for JSON.
 */
package rs.sydador.esir.middleware.api.endpoint;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.AlertsUpdate;
import rs.sydador.esir.middleware.model.pos.InvoicePrintRequest;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.model.system.Alert;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.receipt.Receipt;
import rs.sydador.esir.middleware.system.Utils;

/**
 * This endpoint is used to debug the system remotely
 * */
@Secured
@Path("/api/debug")
public class Debug {

    @Context
    rs.sydador.esir.middleware.system.Context context;


    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/render-receipt")
    public Response renderReceipt(InvoicePrintRequest invoicePrintRequest,
                                  @QueryParam ("print") boolean print) {
        // If print is true, actually print the receipt
        // Otherwise, just render it to image
        Printer printer = PrinterFactory.getInstance(context);
        try {
            // With print false the printer only renders; getImagePngBase64 then holds the image
            // and nothing goes to paper. The image is returned in both cases.
            printer.setRenderOnly(!print);
            Receipt.print(context, printer, invoicePrintRequest);
            // The base64 text is wrapped in double quotes by hand so the body is a JSON string
            // literal, matching the declared media type.
            return Response.ok().entity('"' + printer.getImagePngBase64() + '"').build();
        }
        catch (PrinterException e) {
            Utils.raiseApiErrorResponse(StatusCode.ERROR_OTHER, "Exception: " + e);
            return null;
        }
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fs/ls")
    public List<FileInfo> list(@QueryParam("path") String path,
                               @QueryParam("recursive") boolean recursive) {
        List<FileInfo> result = new LinkedList<>();
        // A null path lists the root folder itself; the recursive flag is passed on to
        // Utils.getAllFiles.
        List<File> files = Utils.getAllFiles(resolveInRootFolder(path == null ? "" : path).getPath(), recursive);
        for(File file : files) {
            result.add(new FileInfo(file));
        }
        return result;
    }

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/fs/cat")
    public Response download(@QueryParam("path") String path) {
        File file = resolveInRootFolder(path);
        // Directories and missing files both give 404; a file is sent with Content-Disposition
        // attachment so clients save it under its own name.
        if(file.exists() && file.isFile()) {
            Response.ResponseBuilder response = Response.ok(file);
            response.header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
            return response.build();
        }
        else {
            throw new NotFoundException();
        }
    }

    /**
     * Both root and target are made canonical, which resolves "..", "." and symbolic links, before
     * Path.startsWith compares whole name elements. With root /data, "logs/../x.txt" becomes
     * /data/x.txt and is accepted, while "../etc" or a sibling folder /data2 fails. An IOException
     * during canonicalization also ends in a 404.
     */
    private File resolveInRootFolder(String path) {
        try {
            File root = new File(context.rootFolder + "/").getCanonicalFile();
            File file = new File(context.rootFolder + "/" + path).getCanonicalFile();
            if(file.toPath().startsWith(root.toPath())) {
                return file;
            }
        }
        catch (IOException e) {
            // handled below
        }
        throw new NotFoundException();
    }

    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/alerts")
    public AlertsUpdate getAlerts() {
        // The three severity lists go into AlertsUpdate in the order information, warning,
        // critical.
        return new AlertsUpdate(context.alertService.getAlerts(Alert.Severity.Information),
                context.alertService.getAlerts(Alert.Severity.Warning),
                context.alertService.getAlerts(Alert.Severity.Critical));
    }

    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/alerts")
    public Response setAlert(Alert alert) {
        // POST and DELETE share setAlert and differ only in the flag: true here, false in
        // removeAlert.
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
     * JSON view of a File; every field is read once when it is built, and lastModified is written
     * as ISO-8601 with milliseconds in the Europe/Belgrade zone. File.lastModified gives 0 when it
     * cannot be read, which shows as the epoch.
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
            name = file.getName();
            isDirectory = file.isDirectory();
            size = file.length();
            lastModified = new Date(file.lastModified());
            canRead = file.canRead();
            canWrite = file.canWrite();
            canExecute = file.canExecute();
        }
    }

}
