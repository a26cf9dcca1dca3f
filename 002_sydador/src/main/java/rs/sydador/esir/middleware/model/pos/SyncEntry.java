/*
 * Pairs an id and a name with an int type code. The TYPE_ constants 1–9 cover a fiscal invoice,
 * turning sync on or off, and updating or deleting articles, clients and categories.
 */
package rs.sydador.esir.middleware.model.pos;

public class SyncEntry {
    public static final int TYPE_FISCAL_INVOICE = 1;
    public static final int TYPE_SYNC_ENABLE = 2;
    public static final int TYPE_SYNC_DISABLE = 3;
    public static final int TYPE_ARTICLE_UPDATE = 4;
    public static final int TYPE_ARTICLE_DELETE = 5;
    public static final int TYPE_CLIENT_UPDATE = 6;
    public static final int TYPE_CLIENT_DELETE = 7;
    public static final int TYPE_CATEGORY_UPDATE = 8;
    public static final int TYPE_CATEGORY_DELETE = 9;
    
    public int id;
    /**
     * Meant to hold one of the TYPE_ values, but nothing here rejects other ints.
     */
    public int type;
    public String name;
}
