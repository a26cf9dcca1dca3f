/*
 * Holds status, error, message and timestamp only, without an ignore-unknown annotation.
 */
package rs.sydador.esir.middleware.model.fis;

public class UpdateDeviceDataResponse {

    public int status;
    public String error;
    public String message;
    public String timestamp;

}
