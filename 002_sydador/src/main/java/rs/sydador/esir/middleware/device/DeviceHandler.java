/*
 * Defines what every device backend must supply: identity (serial and POS ids), hardware
 * capabilities, a description, the battery level, and blob operations against cloud storage
 * addressed by connection string, container and file name. DeviceFactory creates subclasses
 * reflectively through the (Context) constructor.
 */
package rs.sydador.esir.middleware.device;

import com.fasterxml.jackson.annotation.JsonFormat;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;

import rs.sydador.esir.middleware.system.Context;

public abstract class DeviceHandler {

    /**
     * Subclasses must keep a public (Context) constructor, because DeviceFactory looks up exactly
     * that signature.
     */
    public DeviceHandler(Context context) {
    }

    public abstract String getSerialId();
    public abstract String getPosId();
    public abstract boolean hasCamera();
    public abstract boolean hasCustomerDisplay();
    public abstract String getInfo();
    public abstract Integer getBatteryLevel();
    public abstract OutputStream getCloudBlobOutputStream(String connectionString, String containerName, String filename, boolean overwrite) throws Exception;
    public abstract InputStreamAndSize getCloudBlobInputStreamAndSize(String connectionString, String containerName, String filename) throws Exception;
    public abstract List<CloudFileInfo> getCloudContainerFiles(String connectionString, String containerName) throws Exception;
    public abstract void deleteCloudFile(String connectionString, String containerName, String filename) throws Exception;

    public static class CloudFileInfo {
        public String name;
        public long size;
        /**
         * Jackson writes the date as a string in this pattern and fixed time zone, not as epoch
         * milliseconds.
         */
        @JsonFormat(shape = JsonFormat.Shape.STRING,
                pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
                timezone="Europe/Belgrade")
        public Date createdAt;
    }

    /**
     * Pairs an open blob stream with the blob's byte length, which callers get without reading the
     * stream.
     */
    public static class InputStreamAndSize {
        public InputStream inputStream;
        public long size;
    }

}
