/*
 * Status envelope whose Data holds a container name and a connection string, both kept as plain
 * Strings and not parsed further here.
 */
package rs.sydador.esir.middleware.model.fis;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GetBackupCredentialsResponse {

    public static class Data {
        public String containerName;
        public String connectionString;
    }

    public int status;
    public String message;
    public String timestamp;
    public Data data;

}
