package rs.sydador.lpfr.api.endpoint.internal;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.ws.rs.GET;
import javax.ws.rs.NotFoundException;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.internal.StatusResponse;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.service.StorageService;

/**
 * Downloads the audit packages kept in the data folder: all packages of one scope as a zip
 * (entries environment/uid/package.json), or one package file.
 * Scopes: outgoing (not yet sent), audit, failed (invoices whose signing failed), archive.
 */
@Secured
@Path("/api/internal/download")
public class Download {
    private static final Logger logger = LoggerFactory.getLogger(Download.class);

    /**
     * The path templates take only these scopes and 8-character uids, so any other value answers
     * 404 before a method runs.
     */
    private static final String ScopePattern = "outgoing|audit|failed|archive";
    private static final String UidPattern = "[A-Z0-9]{8}";

    static {
        ApiService.registerHandler(Download.class);
    }

    @Context
    rs.sydador.lpfr.system.Context context;

    @GET
    @Path("/audit-packages/{scope : (" + ScopePattern + ")}")
    @Produces("application/zip")
    public Response getAuditPackages(@PathParam("scope") String scope) {
        logger.debug("Get audit packages {}", scope);

        StorageService storageService = context.storageService;
        // The environment/uid map is read now, but the files are listed later, while the zip is
        // being streamed.
        Map<String, Map<String, List<StatusResponse.FileInfo>>> packages = storageService.getAuditPackagesByEnvironmentUid(scope);

        StreamingOutput output = outputStream -> {
            try (ZipOutputStream zip = new ZipOutputStream(outputStream)) {
                for (Map.Entry<String, Map<String, List<StatusResponse.FileInfo>>> environment : packages.entrySet()) {
                    for (String uid : environment.getValue().keySet()) {
                        // Only files named uid-uid-*.json are put in the zip, the same shape that
                        // getAuditPackage accepts.
                        List<File> files = storageService.listFiles(String.format("%s-%s-.*\\.json", uid, uid), uid, scope);
                        for (File file : files) {
                            // Entry names are environment/uid/file name, so packages of equal uid
                            // in two environments stay apart.
                            zip.putNextEntry(new ZipEntry(environment.getKey() + "/" + uid + "/" + file.getName()));
                            Files.copy(file.toPath(), zip);
                            zip.closeEntry();
                        }
                    }
                }
            }
        };

        // The name holds the scope and the local time to the second (yyyyMMddHHmmss).
        String filename = String.format("audit-packages-%s-%s.zip", scope, new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        return Response.ok(output)
                .header("Content-Disposition", "attachment; filename=\"" + filename + "\"")
                .build();
    }

    @GET
    @Path("/audit-packages/{scope : (" + ScopePattern + ")}/{uid : " + UidPattern + "}/{name}")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAuditPackage(@PathParam("scope") String scope, @PathParam("uid") String uid, @PathParam("name") String name) {
        logger.debug("Get audit package {}/{}/{}", uid, scope, name);

        // The ".json" suffix is optional: "AB12CD34-AB12CD34-7" and "AB12CD34-AB12CD34-7.json"
        // name the same file.
        if (name.endsWith(".json"))
            name = name.substring(0, name.length() - ".json".length());

        // Only audit package names of this uid (uid-uid-counter) are served
        if (!name.matches(Pattern.quote(uid) + "-" + Pattern.quote(uid) + "-[0-9]+"))
            throw new NotFoundException();

        // The name is quoted so it matches literally and not as a pattern; the first match is
        // served.
        List<File> files = context.storageService.listFiles(Pattern.quote(name + ".json"), uid, scope);
        if (files.isEmpty())
            throw new NotFoundException();

        File file = files.get(0);
        return Response.ok(file)
                .header("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"")
                .build();
    }
}
