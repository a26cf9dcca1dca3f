/*
 * Reports device details together with printer status, and prints raw image and text content.
 * get() fills a DeviceResponse from deviceService and configService, then probes the printer
 * unless storage reports an empty battery. A PrinterException there becomes the response's status
 * code and message instead of failing the request. print() writes an optional base64 image, then
 * optional text lines, between begin() and end() with header and footer skipped. Printer errors
 * there become API error responses.
 */
package rs.sydador.esir.middleware.api.endpoint;

import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.api.Secured;
import rs.sydador.esir.middleware.model.pos.DeviceResponse;
import rs.sydador.esir.middleware.model.pos.PrintRequest;
import rs.sydador.esir.middleware.model.pos.PrinterStatus;
import rs.sydador.esir.middleware.model.pos.StatusCode;
import rs.sydador.esir.middleware.printer.Printer;
import rs.sydador.esir.middleware.printer.PrinterException;
import rs.sydador.esir.middleware.printer.PrinterFactory;
import rs.sydador.esir.middleware.system.Utils;

/**
 * This endpoint returns device information together with
 * the status of the printer, and prints raw content.
 * */
@Secured
@Path("/api/device")
public class Device {

    private static final Logger logger = LoggerFactory.getLogger(Settings.class);

    @Context
    rs.sydador.esir.middleware.system.Context context;


    /**
     * Get device info
     *
     * @return Device info
     */
    @GET
    @Produces(MediaType.APPLICATION_JSON)
    public DeviceResponse get() {
        logger.debug("Get");

        // Get device info
        DeviceResponse deviceResponse = new DeviceResponse();
        deviceResponse.serialNumber = context.deviceService.getSerialNumber();
        deviceResponse.posId = context.deviceService.getPosId();
        deviceResponse.versionCode = context.configService.getBuild();
        deviceResponse.batteryLevel = context.deviceService.getBatteryLevel();
        deviceResponse.hasCustomerDisplay = context.deviceService.hasCustomerDisplay();
        deviceResponse.info = context.deviceService.getInfo();

        // Get printer status
        Printer printer = PrinterFactory.getInstance(context);
        try {
            // When the battery is empty the printer is not contacted, and ERROR_LOW_POWER is
            // reported instead.
            if(context.storageService.isBatteryEmpty()) {
                deviceResponse.printerStatus = new PrinterStatus(StatusCode.ERROR_LOW_POWER, "Low power");
            }
            else {
                printer.checkStatus();
                deviceResponse.printerStatus = new PrinterStatus(StatusCode.OK, "OK");
            }
        }
        catch (PrinterException e) {
            // Printer faults are part of a successful response, so callers read printerStatus
            // instead of getting an HTTP error.
            deviceResponse.printerStatus = new PrinterStatus(e.getStatusCode(), e.getMessage());
        }

        return deviceResponse;
    }

    @POST
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/print")
    public void print(PrintRequest printRequest) {
        Printer printer = PrinterFactory.getInstance(context);
        try {
            // Set before begin() so the raw content prints without the receipt header and footer.
            printer.setSkipHeaderAndFooter(true);
            printer.begin();
            // The image prints before the text; either field may be null, and with both null only
            // begin() and end() run.
            if(printRequest.imagePngBase64 != null) {
                printer.imageBase64(printRequest.imagePngBase64);
            }
            if(printRequest.textLines != null) {
                for(String line : printRequest.textLines) {
                    printer.textLine(line);
                }
            }
            printer.end();
        }
        catch (PrinterException e) {
            logger.error("Printer exception", e);
            // The printer's own status code and message are passed on, not a generic ERROR_OTHER.
            Utils.raiseApiErrorResponse(e.getStatusCode(), e.getMessage());
        }
    }

}
