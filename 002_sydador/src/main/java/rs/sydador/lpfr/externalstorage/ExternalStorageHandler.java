/*
 * Abstract contract for external storage; implementations keep a Context constructor so
 * ExternalStorageFactory can create them. Progress receives per-item counts while audit files are
 * copied.
 */
package rs.sydador.lpfr.externalstorage;

import rs.sydador.lpfr.system.Context;

public abstract class ExternalStorageHandler {
    public ExternalStorageHandler(Context context) {}

    public abstract boolean isExternalStoragePresent();
    public abstract boolean processCommands();
    public abstract boolean copyAuditFiles (Progress progress);

    public interface Progress {
        void publish(int current, int total);
    }
}
