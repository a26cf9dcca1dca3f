package rs.sydador.esir.middleware.model.pos;

/**
 * batteryLevel is a wrapper type so it can be absent, while the other numeric and boolean fields
 * default to 0 and false.
 */
public class DeviceResponse {
    public String serialNumber;
    public String posId;
    public int versionCode;
    public PrinterStatus printerStatus;
    public Integer batteryLevel;
    public boolean hasCustomerDisplay;
    public String info;
}
