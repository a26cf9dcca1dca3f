package rs.sydador.esir.middleware.model.pos;

/**
 * syncQueueSize is boxed; it is null when the queue size is unknown.
 */
public class DebugInfoResponse {
    public Integer syncQueueSize;
    /**
     * Primitive, so it is always present, unlike syncQueueSize.
     */
    public int databaseVersion;
}
