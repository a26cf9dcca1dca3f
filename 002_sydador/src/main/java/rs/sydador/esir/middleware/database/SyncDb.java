/*
 * Keeps an ordered queue of pending sync items in the sync_queue table, where each row has an
 * integer type and a text payload in the name column. Producers enqueue plain names,
 * JSON-serialised articles, categories and clients, deletion UUIDs, or bare type markers; a
 * consumer reads the oldest rows by id with getFromSyncQueue and then deletes exactly those rows
 * by id with removeFromSyncQueue. Every write takes a connection from the service and releases it
 * with a commit flag that is set only after its statements succeed.
 */
package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.fis.Article;
import rs.sydador.esir.middleware.model.fis.Category;
import rs.sydador.esir.middleware.model.fis.Client;
import rs.sydador.esir.middleware.model.pos.SyncEntry;
import rs.sydador.esir.middleware.service.DatabaseService;
import rs.sydador.esir.middleware.system.Context;
import rs.sydador.esir.middleware.system.Utils;

public class SyncDb {
    private static final Logger logger = LoggerFactory.getLogger(SyncDb.class);

    private final Context context;
    private final DatabaseService databaseService;

    public SyncDb(Context context) {
        this.context = context;
        this.databaseService = context.databaseService;
    }

    /**
     * Every name is inserted with type 1 through one reused statement; the flag is set only after
     * the loop, so a single failed insert leaves the whole batch uncommitted, and an empty list
     * inserts nothing.
     */
    public void addToSyncQueue(List<String> names) throws SQLException {
        boolean doCommit = false;
        Connection dbConnection = databaseService.getDbConnection();
        try {
            try (PreparedStatement ps = dbConnection.prepareStatement("INSERT INTO sync_queue (type, name) VALUES(?, ?)")) {
                for (String name : names) {
                    ps.setInt(1, 1);
                    ps.setString(2, name);
                    ps.executeUpdate();
                }
                doCommit = true;
            }
        } finally {
            databaseService.releaseDbConnection(dbConnection, doCommit);
        }
    }

    /**
     * Stores the article as JSON text under type 4; the Category and Client overloads below differ
     * only in the object and the type code, 8 and 6.
     */
    public void addToSyncQueue(Article article) throws SQLException {
        boolean doCommit = false;
        Connection dbConnection = databaseService.getDbConnection();
        try {
            try (PreparedStatement ps = dbConnection.prepareStatement("INSERT INTO sync_queue (type, name) VALUES(?, ?)")) {
                ps.setInt(1, 4);
                ps.setString(2, Utils.toJson(article));
                ps.executeUpdate();
                doCommit = true;
            }
        } finally {
            databaseService.releaseDbConnection(dbConnection, doCommit);
        }
    }

    public void addToSyncQueue(Category cat) throws SQLException {
        boolean doCommit = false;
        Connection dbConnection = databaseService.getDbConnection();
        try {
            try (PreparedStatement ps = dbConnection.prepareStatement("INSERT INTO sync_queue (type, name) VALUES(?, ?)")) {
                ps.setInt(1, 8);
                ps.setString(2, Utils.toJson(cat));
                ps.executeUpdate();
                doCommit = true;
            }
        } finally {
            databaseService.releaseDbConnection(dbConnection, doCommit);
        }
    }

    public void addToSyncQueue(Client client) throws SQLException {
        boolean doCommit = false;
        Connection dbConnection = databaseService.getDbConnection();
        try {
            try (PreparedStatement ps = dbConnection.prepareStatement("INSERT INTO sync_queue (type, name) VALUES(?, ?)")) {
                ps.setInt(1, 6);
                ps.setString(2, Utils.toJson(client));
                ps.executeUpdate();
                doCommit = true;
            }
        } finally {
            databaseService.releaseDbConnection(dbConnection, doCommit);
        }
    }

    /**
     * The caller supplies the type code, and the name column holds the UUID itself rather than
     * JSON.
     */
    public void addToSyncQueue(int dataType, String uuidToDelete) throws SQLException {
        boolean doCommit = false;
        Connection dbConnection = databaseService.getDbConnection();
        try {
            try (PreparedStatement ps = dbConnection.prepareStatement("INSERT INTO sync_queue (type, name) VALUES(?, ?)")) {
                ps.setInt(1, dataType);
                ps.setString(2, uuidToDelete);
                ps.executeUpdate();
                doCommit = true;
            }
        } finally {
            databaseService.releaseDbConnection(dbConnection, doCommit);
        }
    }

    /**
     * Queues a marker with no payload: the type number is also written as text, so type 12 stores
     * name "12".
     */
    public void addToSyncQueue(int syncQueueItemType) throws SQLException {
        boolean doCommit = false;
        Connection dbConnection = databaseService.getDbConnection();
        try {
            try (PreparedStatement ps = dbConnection.prepareStatement("INSERT INTO sync_queue (type, name) VALUES(?, ?)")) {
                ps.setInt(1, syncQueueItemType);
                ps.setString(2, Integer.toString(syncQueueItemType));
                ps.executeUpdate();
                doCommit = true;
            }
        } finally {
            databaseService.releaseDbConnection(dbConnection, doCommit);
        }
    }

    /**
     * Joins the entry ids with commas and drops the trailing one, so ids 3, 7 and 9 become "3,7,9"
     * inside the IN list.
     */
    public void removeFromSyncQueue(List<SyncEntry> subList) throws SQLException {
        boolean doCommit = false;
        Connection dbConnection = databaseService.getDbConnection();
        StringBuilder sbIds = new StringBuilder();
        for (SyncEntry entry : subList) {
            sbIds.append(entry.id).append(',');
        }
        if (sbIds.length() > 0) {
            sbIds.deleteCharAt(sbIds.length() - 1);
        }
        try {
            // One DELETE removes the whole batch, committed together or not at all.
            try (PreparedStatement ps = dbConnection.prepareStatement("DELETE FROM sync_queue WHERE id IN (" + sbIds + ")")) {
                ps.executeUpdate();
                doCommit = true;
            }
        } finally {
            databaseService.releaseDbConnection(dbConnection, doCommit);
        }
    }

    public List<SyncEntry> getFromSyncQueue(int amount) throws SQLException {
        Connection dbConnection = databaseService.getDbConnection();
        try {
            // The list keeps the id order of the result set.
            List<SyncEntry> out = new LinkedList<>();

            // Ordering by id returns the oldest entries first, at most amount rows; amount is
            // placed directly into the SQL text.
            try (PreparedStatement ps = dbConnection.prepareStatement("SELECT * FROM sync_queue ORDER BY id LIMIT " + amount); ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    SyncEntry item = new SyncEntry();
                    item.id = rs.getInt("id");
                    item.type = rs.getInt("type");
                    item.name = rs.getString("name");
                    out.add(item);
                }
            }
            return out;
        } finally {
            databaseService.releaseDbConnection(dbConnection);
        }
    }

    /**
     * Returns null only if COUNT yields no row; otherwise the count, which is 0 for an empty
     * queue.
     */
    public Integer getSyncQueueSize() throws SQLException {
        Integer ret = null;

        Connection dbConnection = databaseService.getDbConnection();
        try (Statement st = dbConnection.createStatement()) {

            try (ResultSet rs = st.executeQuery("SELECT COUNT(*) AS cnt FROM sync_queue")) {
                if (rs.next()) {
                    ret = rs.getInt("cnt");
                }
            }
        } finally {
            databaseService.releaseDbConnection(dbConnection);
        }

        return ret;
    }

    /**
     * Removes every queued row regardless of type, committing only if the delete succeeded.
     */
    public void clearSyncQueue() throws SQLException {
        logger.debug("Clearing sync queue");
        boolean doCommit = false;
        Connection dbConnection = databaseService.getDbConnection();
        try {
            try (PreparedStatement ps = dbConnection.prepareStatement("DELETE FROM sync_queue")) {
                ps.executeUpdate();
                doCommit = true;
            }
        } finally {
            databaseService.releaseDbConnection(dbConnection, doCommit);
        }
    }
}
