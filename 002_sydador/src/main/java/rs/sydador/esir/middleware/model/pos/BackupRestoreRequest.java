package rs.sydador.esir.middleware.model.pos;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * filename is a local path (a file or, for a backup, a folder) or, with cloud set, the blob name.
 * A null cloud backup name is generated.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class BackupRestoreRequest {
    public String filename;
    /**
     * false means filename is a local path, and true means it is a cloud blob name.
     */
    public boolean cloud;
    public boolean overwrite;
}
