package rs.sydador.esir.middleware.database;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import rs.sydador.esir.middleware.system.Context;

/**
 * Copies the company data from the UI database into the e-invoice settings.
 */
public class Migration008 extends Migration {
  /**
   * Upgrades database.
   * @param context - context {@link Context}.
   * @param connection - database connection.
   * @param uiDbConnection - UI database connection.
   *
   * @throws SQLException when something wrong is happening.
   */
  @Override
  public void execute(Context context, Connection connection, Connection uiDbConnection) throws SQLException {
    // Databases that never reached the version 4 step have no company table and are left alone.
    if (context.databaseService.tableExists(uiDbConnection, "company")) {
      try (PreparedStatement statement = uiDbConnection.prepareStatement("SELECT * FROM company")) {
        try (ResultSet companyResult = statement.executeQuery()) {
          // Only the first row is copied, and an empty table changes no settings. Null columns
          // overwrite existing settings with null.
          if (companyResult.next()) {
            context.configService.settings.eFakturaCompanyName = companyResult.getString("name");
            context.configService.settings.eFakturaCompanyAddress = companyResult.getString("address");
            context.configService.settings.eFakturaCompanyCity = companyResult.getString("city");
            context.configService.settings.eFakturaCompanyEMail = companyResult.getString("email");
            context.configService.settings.eFakturaCompanyPhone = companyResult.getString("phone");
            context.configService.settings.eFakturaCompanyBankAccount = companyResult.getString("bank_account");
            context.configService.settings.eFakturaCompanyRegistrationId = companyResult.getString("registrationId");
            context.configService.settings.eFakturaCompanyTaxId = companyResult.getString("taxId");
            // Settings are saved only when a row was copied.
            context.configService.saveSettings();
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
  }
}
