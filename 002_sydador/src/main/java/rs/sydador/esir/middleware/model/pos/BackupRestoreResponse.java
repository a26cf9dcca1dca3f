package rs.sydador.esir.middleware.model.pos;

/**
 * Name of the written backup, as a path or a blob name.
 */
public class BackupRestoreResponse {
    /**
     * Either a local path or a cloud blob name, depending on where the backup went.
     */
    public String filename;
}
