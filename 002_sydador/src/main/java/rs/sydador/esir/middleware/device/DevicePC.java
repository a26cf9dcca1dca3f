/*
 * Device backend for a desktop machine, registered with the highest priority so DeviceFactory
 * prefers it. The serial id comes from the ESIR_SN system property or, failing that, from the LPFR
 * status endpoint, and a value that was found is cached in the instance. The cloud methods talk to
 * Azure Blob Storage, building a fresh container client from the given connection string on every
 * call. Camera, customer display and battery are reported as absent.
 */
package rs.sydador.esir.middleware.device;

import com.azure.storage.blob.BlobClient;
import com.azure.storage.blob.BlobContainerClient;
import com.azure.storage.blob.BlobContainerClientBuilder;
import com.azure.storage.blob.specialized.BlockBlobClient;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.pos.StatusResponse;
import rs.sydador.esir.middleware.model.system.RestClient;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class DevicePC extends DeviceHandler {
    private static final Logger logger = LoggerFactory.getLogger(DevicePC.class);

    private final Context context;
    /**
     * Cache for getSerialId; it stays null after a failed lookup, so the next call tries again.
     */
    private String serialNumber = null;

    static {
        DeviceFactory.register(DevicePC.class, DeviceFactory.PRIORITY_HIGH);
    }

    public DevicePC(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public String getSerialId() {
        if (this.serialNumber != null) {
            return this.serialNumber;
        }

        // A non-empty ESIR_SN property takes precedence over asking LPFR and is cached without a
        // network call.
        final String envSerialNumber = System.getProperty("ESIR_SN");
        if (!Utils.isNullOrEmpty(envSerialNumber)) {
            this.serialNumber = envSerialNumber;
            return this.serialNumber;
        }

        // query LPFR status
        try {
            final RestClient.Response<StatusResponse> response = RestClient.call(
                    context,
                    this.context.configService.settings.lpfrUrl + "/status",
                    "GET", null, null,
                    StatusResponse.class);
            if ("Sydador".equals(response.data.make)) {
                // use the third dash-separated part as device serial number
                final String[] parts = response.data.deviceSerialNumber.split("-");
                // split drops trailing empty strings, so "A-B-C" gives ["A","B","C"] and yields
                // "C", while "A-B-" gives two parts and is rejected.
                if (parts.length != 3) {
                    throw new Exception("Invalid sydador serial number: " + response.data.deviceSerialNumber);
                }
                this.serialNumber = parts[2];
            } else {
                // for other makes, use device serial number as is
                this.serialNumber = response.data.deviceSerialNumber;
            }
            logger.info("Serial number: {}", this.serialNumber);
        } catch (Exception e) {
            // Any failure, including a network error or a missing field, is only logged, and the
            // method returns null.
            logger.warn("Exception", e);
        }

        return this.serialNumber;
    }

    @Override
    public String getPosId() {
        // fixed POS id
        return "1060/1.2";
    }

    @Override
    public boolean hasCamera() {
        return false;
    }

    @Override
    public boolean hasCustomerDisplay() {
        return false;
    }

    @Override
    public String getInfo() {
        return String.format("%s %s %s",
                System.getProperty("os.name"),
                System.getProperty("os.version"),
                System.getProperty("os.arch"));
    }

    @Override
    public Integer getBatteryLevel() {
        // Null signals that no battery level is available, as opposed to a numeric level.
        return null;
    }

    @Override
    public OutputStream getCloudBlobOutputStream(String connectionString, String containerName, String filename, boolean overwrite) throws Exception {
        final BlobContainerClient blobContainerClient = new BlobContainerClientBuilder()
                .connectionString(connectionString)
                .containerName(containerName)
                .buildClient();
        final BlobClient blobClient = blobContainerClient.getBlobClient(filename);
        final BlockBlobClient blockBlobClient = blobClient.getBlockBlobClient();
        // Without overwrite an existing blob causes an IOException before any stream is opened, so
        // existing content is left untouched.
        if (blockBlobClient.exists() && !overwrite) {
            throw new IOException("file " + filename + " already exists");
        }
        return blockBlobClient.getBlobOutputStream(overwrite);
    }

    @Override
    public InputStreamAndSize getCloudBlobInputStreamAndSize(String connectionString, String containerName, String filename) throws Exception {
        final BlobContainerClient blobContainerClient = new BlobContainerClientBuilder()
                .connectionString(connectionString)
                .containerName(containerName)
                .buildClient();
        final BlobClient blobClient = blobContainerClient.getBlobClient(filename);
        final BlockBlobClient blockBlobClient = blobClient.getBlockBlobClient();
        // A missing blob is reported as an IOException here rather than surfacing later from the
        // stream.
        if (!blockBlobClient.exists()) {
            throw new IOException("file " + filename + " does not exist");
        }
        InputStreamAndSize result = new InputStreamAndSize();
        result.inputStream = blockBlobClient.openInputStream();
        // The size comes from a separate properties request on the same blob.
        result.size = blockBlobClient.getProperties().getBlobSize();
        return result;
    }

    @Override
    public List<CloudFileInfo> getCloudContainerFiles(String connectionString, String containerName) throws Exception {
        final BlobContainerClient blobContainerClient = new BlobContainerClientBuilder()
                .connectionString(connectionString)
                .containerName(containerName)
                .buildClient();
        // Lists every blob in the container and maps each one's name, content length and creation
        // time into a CloudFileInfo.
        return blobContainerClient.listBlobs().stream().map(blobItem -> {
            CloudFileInfo fi = new CloudFileInfo();
            fi.name = blobItem.getName();
            fi.size = blobItem.getProperties().getContentLength();
            fi.createdAt = Date.from(blobItem.getProperties().getCreationTime().toInstant());
            return fi;
        }).collect(Collectors.toList());
    }

    @Override
    public void deleteCloudFile(String connectionString, String containerName, String filename) throws Exception {
        final BlobContainerClient blobContainerClient = new BlobContainerClientBuilder()
                .connectionString(connectionString)
                .containerName(containerName)
                .buildClient();
        // deleteIfExists means deleting a name that is not present completes without error.
        blobContainerClient.getBlobClient(filename)
                .deleteIfExists();
    }

}
