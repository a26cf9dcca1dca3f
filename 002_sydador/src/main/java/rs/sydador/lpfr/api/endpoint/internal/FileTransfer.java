package rs.sydador.lpfr.api.endpoint.internal;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.api.Secured;
import rs.sydador.lpfr.model.esdc.StatusCodes;
import rs.sydador.lpfr.service.ApiService;
import rs.sydador.lpfr.service.FileCommunicationService;
import rs.sydador.lpfr.system.Utils;

/**
 * Local audit through external storage: the state of the file communication and, on request,
 * the transfer (commands read, audit packages and audit request written), as the tray starts it
 * after its confirmation dialog. The transfer needs the medium present and none running.
 */
@Secured
@Path("/api/internal/file-transfer")
public class FileTransfer {
    private static final Logger logger = LoggerFactory.getLogger(FileTransfer.class);

    static {
        ApiService.registerHandler(FileTransfer.class);
    }

    /**
     * Both GET and POST answer with the state only.
     */
    public static class FileTransferResponse {
        public FileCommunicationService.State state;

        public FileTransferResponse(FileCommunicationService.State state) {
            this.state = state;
        }
    }

    @Context
    rs.sydador.lpfr.system.Context context;

    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public FileTransferResponse get() {
        logger.debug("Get");
        return new FileTransferResponse(getFileCommunicationService().getState());
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    public FileTransferResponse post() {
        logger.info("Start file transfer");

        FileCommunicationService fileCommunicationService = getFileCommunicationService();
        // false means the transfer did not start. The current state goes into the 400 message so
        // the client sees why, e.g. no medium or one already running.
        if (!fileCommunicationService.startFileTransfer(null)) {
            Utils.raiseApiErrorBadRequestResponse(StatusCodes.simpleError(StatusCodes.UNDEFINED_WARNING,
                    "File transfer not started (" + fileCommunicationService.getState() + ")"));
        }
        // The state is read again after the start, so the answer reflects the transfer just begun.
        return new FileTransferResponse(fileCommunicationService.getState());
    }

    private FileCommunicationService getFileCommunicationService() {
        // Without a file communication service this answers 503 instead of failing on null.
        if (context.fileCommunicationService == null)
            Utils.raiseApiErrorServiceUnavailableResponse(StatusCodes.simpleError(StatusCodes.UNDEFINED_WARNING, "File communication is not available"));
        return context.fileCommunicationService;
    }
}
