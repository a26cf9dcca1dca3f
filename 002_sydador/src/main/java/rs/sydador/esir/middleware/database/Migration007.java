package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.system.Context;

/**
 * Upgrades the UI database schema step by step by its user version, makes sure all UI tables exist
 * and creates a default cashier when none exists.
 */
public class Migration007 extends Migration {
  private static final Logger logger = LoggerFactory.getLogger(Migration007.class);

  /**
   * Values for the single cashier row inserted into an empty cashier table; the PIN is written
   * with setInt, so it is stored as the number 1111.
   */
  private static final int DEFAULT_USER_PIN = 1111;
  private static final String DEFAULT_USER_NAME = "Prodavac 1";
  /**
   * Written into the integer admin column of the default cashier.
   */
  private static final int DEFAULT_USER_ADMIN = 1;
  /**
   * A JSON object with five groups (invoice, transactions, info, reports, settings), where every
   * flag is true; it is stored as text in cashier.access_rights.
   */
  private static final String DEFAULT_ACCESS_RIGHT
      = "{\"invoice\":{\"invoiceCreate\":true,\"eInvoice\":true,\"order\":true,\"discount\":true}," +
      "\"transactions\":{\"invoiceOverview\":true,\"eInvoiceOverview\":true},\"info\":{\"infoView\":true}," +
      "\"reports\":{\"reports\":true,\"overview\":true,\"dailyReport\":true,\"taxReport\":true," +
      "\"saleByCashier\":true,\"saleByArticles\":true,\"transactions\":true,\"advanceReceiptsReport\":true," +
      "\"inventoryReport\":true,\"invoiceToEmail\":true},\"settings\":{\"generalSettings\":true," +
      "\"print\":true,\"scale\":true,\"paymentTerminal\":true,\"articles\":true,\"quantity\":true," +
      "\"clients\":true,\"eInvoice\":true,\"pfrSettings\":true,\"salesman\":true,\"backup\":true}}";

  /**
   * Upgrades UI database.
   * @param context - context {@link Context}.
   * @param connection - database connection.
   * @param uiDbConnection - UI database connection.
   *
   * @throws SQLException in case of SQL error.
   */
  @Override
  public void execute(Context context, Connection connection, Connection uiDbConnection) throws SQLException {
    // One statement is shared by every upgrade step and is closed before the ensure-tables block
    // starts.
    try (Statement statementUpgrade = uiDbConnection.createStatement()) {
      int userVersion;
      try (PreparedStatement statementGetVersion = uiDbConnection.prepareStatement("PRAGMA user_version")) {
        try (ResultSet versionResult = statementGetVersion.executeQuery(); ) {
          if (versionResult.next()) {
            userVersion = versionResult.getInt("user_version");
            logger.debug("Current UI database user version: {}", userVersion);
          } else {
            // With no row the version is treated as 0, which matches no upgrade step, so only the
            // ensure-tables block and the cashier check take effect.
            userVersion = 0;
            logger.warn("Unable to determine UI database user version");
          }
        }
      }

      // These are separate if statements, not else-if, and each step sets userVersion to the next
      // number. One call therefore walks all later steps. For example, version 5 runs steps 5, 6,
      // 7 and 8 and ends at 9. The steps must stay in ascending order for this to work.
      if (userVersion == 1) {
        statementUpgrade.execute("ALTER TABLE most_common_positions ADD parent INTEGER");
        statementUpgrade.execute("ALTER TABLE most_common_positions ADD name VARCHAR(45)");
        statementUpgrade.execute("ALTER TABLE most_common_positions ADD imgUrl TEXT");
        // The new version is stored only after the step's ALTERs succeed; if one throws, the
        // SQLException leaves execute and the stored version keeps its earlier value.
        statementUpgrade.execute("PRAGMA user_version = 2");
        userVersion = 2;
        logger.debug("Upgraded UI database to user version {}", userVersion);
      }
      if (userVersion == 2) {
        // IF NOT EXISTS lets this step pass when a clients table is already present.
        statementUpgrade.execute("CREATE TABLE IF NOT EXISTS clients"
            + "("
            + "   uuid VARCHAR(45) PRIMARY KEY NOT NULL,"
            + "   clientId INTEGER NULL,"
            + "   status INTEGER NOT NULL,"
            + "   client_name TEXT NOT NULL,"
            + "   client_number VARCHAR(30),"
            + "   street TEXT,"
            + "   city TEXT,"
            + "   email TEXT,"
            + "   phone TEXT"
            + ")");
        statementUpgrade.execute("PRAGMA user_version = 3");
        userVersion = 3;
        logger.debug("Upgraded UI database to user version {}", userVersion);
      }
      if (userVersion == 3) {
        statementUpgrade.execute("ALTER TABLE clients ADD identification_number VARCHAR(15)");
        statementUpgrade.execute("ALTER TABLE articles ADD tax_category VARCHAR(2)");
        statementUpgrade.execute("ALTER TABLE articles ADD tax_reason VARCHAR(25)");
        statementUpgrade.execute("PRAGMA user_version = 4");
        userVersion = 4;
        logger.debug("Upgraded UI database to user version {}", userVersion);
      }
      if (userVersion == 4) {
        statementUpgrade.execute("CREATE TABLE IF NOT EXISTS company"
            + "("
            + "   name TEXT PRIMARY KEY NOT NULL,"
            + "   registrationId VARCHAR(15),"
            + "   taxId VARCHAR(30),"
            + "   address TEXT,"
            + "   city TEXT,"
            + "   email TEXT,"
            + "   phone TEXT,"
            + "   bank_account VARCHAR(30)"
            + ")");
        statementUpgrade.execute("PRAGMA user_version = 5");
        userVersion = 5;
        logger.debug("Upgraded UI database to user version {}", userVersion);
      }
      if (userVersion == 5) {
        statementUpgrade.execute("ALTER TABLE articles ADD quantity DECIMAL(15,3)");
        // SQLite allows ALTER ADD of a NOT NULL column only with a non-null default, so existing
        // clients rows get cir = 0.
        statementUpgrade.execute("ALTER TABLE clients ADD cir INTEGER DEFAULT 0 NOT NULL");
        statementUpgrade.execute("PRAGMA user_version = 6");
        userVersion = 6;
        logger.debug("Upgraded UI database to user version {}", userVersion);
      }
      if (userVersion == 6) {
        statementUpgrade.execute("CREATE TABLE IF NOT EXISTS horeca_position"
                + "("
                + "   id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
                + "   position INTEGER NOT NULL,"
                + "   color VARCHAR(6),"
                + "   name VARCHAR(45),"
                + "   invoice TEXT"
                + ")");
        statementUpgrade.execute("PRAGMA user_version = 7");
        userVersion = 7;
        logger.debug("Upgraded UI database to user version {}", userVersion);
      }
      if (userVersion == 7) {
        // Adds the column that the default cashier insert below fills with DEFAULT_ACCESS_RIGHT.
        statementUpgrade.execute("ALTER TABLE cashier ADD access_rights TEXT");
        statementUpgrade.execute("PRAGMA user_version = 8");
        userVersion = 8;
        logger.debug("Upgraded UI database to user version {}", userVersion);
      }
      if (userVersion == 8) {
        statementUpgrade.execute("ALTER TABLE articles ADD priceLocked INTEGER DEFAULT 0");
        statementUpgrade.execute("PRAGMA user_version = 9");
        userVersion = 9;
        logger.debug("Upgraded UI database to user version {}", userVersion);
      }
    }
    // Runs on every call, whatever the version. On a database without these tables it creates them
    // already holding the columns the upgrade steps add, such as priceLocked, tax_category and
    // cir. Tables that already exist are left unchanged. The company table is created only by the
    // step at version 4.
    try (Statement statement = uiDbConnection.createStatement()) {
      statement.execute("CREATE TABLE IF NOT EXISTS cashier ("
              + "   id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
              + "   pin INTEGER NOT NULL,"
              + "   name VARCHAR(20) NOT NULL,"
              + "   admin INTEGER NULL,"
              + "   access_rights TEXT"
              + ")");
      statement.execute("CREATE TABLE IF NOT EXISTS articles ("
          + "   uuid VARCHAR(45) PRIMARY KEY NOT NULL,"
          + "   articleId INTEGER NULL,"
          + "   name VARCHAR(45) NOT NULL,"
          + "   price DECIMAL(10,2) NOT NULL,"
          + "   priceLocked INTEGER DEFAULT 0,"
          + "   taxGroups JSON NOT NULL,"
          + "   gtin VARCHAR(20) NULL,"
          + "   status INTEGER NOT NULL,"
          + "   uom VARCHAR(20) NULL,"
          + "   tax_category VARCHAR(2),"
          + "   tax_reason VARCHAR(25),"
          + "   quantity DECIMAL(15,3)"
          + ")");
      statement.execute("CREATE TABLE IF NOT EXISTS most_common_positions ("
          + "   id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
          + "   articleId VARCHAR(45) NOT NULL,"
          + "   position INTEGER NOT NULL,"
          + "   color VARCHAR(6),"
          + "   quantity DECIMAL(14,3),"
          + "   parent INTEGER,"
          + "   name VARCHAR(45),"
          + "   imgUrl TEXT"
          + ")");
      statement.execute("CREATE TABLE IF NOT EXISTS horeca_position ("
              + "   id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,"
              + "   position INTEGER NOT NULL,"
              + "   color VARCHAR(6),"
              + "   name VARCHAR(45),"
              + "   invoice TEXT"
              + ")");
      statement.execute("CREATE TABLE IF NOT EXISTS clients ("
          + "   uuid VARCHAR(45) PRIMARY KEY NOT NULL,"
          + "   clientId INTEGER NULL,"
          + "   status INTEGER NOT NULL,"
          + "   client_name TEXT NOT NULL,"
          + "   client_number VARCHAR(30),"
          + "   street TEXT,"
          + "   city TEXT,"
          + "   email TEXT,"
          + "   phone TEXT,"
          + "   identification_number VARCHAR(15),"
          + "   cir INTEGER DEFAULT 0 NOT NULL"
          + ")");
    }
    try (Statement selectStatement = uiDbConnection.createStatement()) {
      // COUNT(*) always yields exactly one row, so next() positions on it without a check.
      try (ResultSet countResult = selectStatement.executeQuery("SELECT COUNT(*) AS cnt FROM cashier")) {
        countResult.next();
        // The default cashier is added only when the table is empty; id comes from AUTOINCREMENT.
        if (countResult.getInt("cnt") == 0) {
          try (PreparedStatement insertCashier = uiDbConnection.prepareStatement("INSERT INTO cashier "
                  + "(pin, name, admin, access_rights) values (?, ?, ?, ?)")) {
            insertCashier.setInt(1, DEFAULT_USER_PIN);
            insertCashier.setString(2, DEFAULT_USER_NAME);
            insertCashier.setInt(3, DEFAULT_USER_ADMIN);
            insertCashier.setString(4, DEFAULT_ACCESS_RIGHT);
            insertCashier.execute();
          }
        }
      }
    }
  }

  /**
   * Rolls back database migration.
   * @param context - context {@link Context}.
   * @param connection - database connection.
   * @param uiDbConnection - UI database connection.
   *
   * @throws SQLException when something wrong is happening.
   */
  @Override
  public void rollback(Context context, Connection connection, Connection uiDbConnection) throws SQLException {
    // Drops the five tables that execute ensures, but not company, and leaves user_version as it
    // is. Each DROP has no IF EXISTS, so a missing table throws and the drops after it do not run.
    try (Statement statement = uiDbConnection.createStatement()) {
      statement.execute("DROP TABLE clients");
      statement.execute("DROP TABLE horeca_position");
      statement.execute("DROP TABLE most_common_positions");
      statement.execute("DROP TABLE articles");
      statement.execute("DROP TABLE cashier");
    }
  }
}
