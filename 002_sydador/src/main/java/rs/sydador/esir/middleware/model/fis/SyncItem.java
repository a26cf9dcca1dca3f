/*
 * Sync entry holding numeric id and type codes and an untyped data payload.
 */
package rs.sydador.esir.middleware.model.fis;

public class SyncItem {

    public int id;
    public int type;
    public Object data;

}
