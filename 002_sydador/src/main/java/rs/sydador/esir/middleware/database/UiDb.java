/*
 * Stores and fetches the point-of-sale screen data (cashier users, clients, article categories,
 * articles, shortcut buttons and horeca positions) in the UI database over JDBC. The database
 * methods borrow a connection from the DatabaseService, run one or more statements on it, turn
 * rows into model objects through the resultSetTo* helpers and hand the connection back in a
 * finally block. Reads use the one-argument release; writes pass a flag that becomes true only
 * after the statement has produced its row or finished. Searches go through buildStatement, which
 * turns a GenericFilterQuery into a parameterised SELECT using the per-table field maps as
 * whitelists, and partial updates build their SET list from property names in a fixed order. Bulk
 * replace and delete of articles and categories end with deleteStaleShortcuts, on a fresh
 * connection, to drop shortcuts whose target row is gone.
 */
package rs.sydador.esir.middleware.database;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.esir.middleware.model.fis.Article;
import rs.sydador.esir.middleware.model.fis.Category;
import rs.sydador.esir.middleware.model.fis.Client;
import rs.sydador.esir.middleware.model.pos.ArticleShortcut;
import rs.sydador.esir.middleware.model.pos.GenericFilterCondition;
import rs.sydador.esir.middleware.model.pos.GenericFilterOrder;
import rs.sydador.esir.middleware.model.pos.GenericFilterQuery;
import rs.sydador.esir.middleware.model.pos.Position;
import rs.sydador.esir.middleware.model.pos.User;
import rs.sydador.esir.middleware.service.DatabaseService;
import rs.sydador.esir.middleware.system.Context;

public class UiDb {

	private static final Logger logger = LoggerFactory.getLogger(UiDb.class);

	/**
	 * Used, besides supplying databaseService in the constructor, only by the three delete-all
	 * methods when they release their connection.
	 */
	private final Context context;
	private final DatabaseService databaseService;

	/**
	 * Status written by createClient and createArticle; the replace methods copy status from the
	 * incoming objects instead.
	 */
	public static final int STATUS_ACTIVE = 1;

	/**
	 * Filter operator symbols that buildStatement accepts and maps to SQL operators; "~" becomes
	 * LIKE, so any wildcards must already be in the condition value.
	 */
	private static final String OP_EQUAL = "==";
	private static final String OP_NOT_EQUAL = "!=";
	private static final String OP_LIKE = "~";
	private static final String OP_LESS = "<";
	private static final String OP_LESS_OR_EQUAL = "<=";
	private static final String OP_GREATER = ">";
	private static final String OP_GREATER_OR_EQUAL = ">=";

	/**
	 * Order direction symbols, compared case-insensitively by buildStatement; a null direction
	 * also sorts ascending.
	 */
	private static final String DIR_ASC = "+";
	private static final String DIR_DESC = "-";

	/**
	 * Table names are pasted directly into SQL text, while row values always go through
	 * placeholders.
	 */
	private static final String USERS_TABLE = "cashier";
	private static final String ARTICLES_TABLE = "articles";
	private static final String CATEGORIES_TABLE = "categories";
	private static final String ARTICLES_SHORTCUTS_TABLE = "most_common_positions";
	private static final String CLIENTS_TABLE = "clients";
	private static final String POSITIONS_TABLE = "horeca_position";

	/**
	 * The database service is read from the context once here and reused by every query method.
	 */
	public UiDb(Context context) {
		this.context = context;
		this.databaseService = context.databaseService;
	}

	/**
	 * Returns every cashier row ordered by id, or an empty list when the table is empty.
	 */
	public List<User> getUsers() throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<User> users = new LinkedList<>();
		// The statement and result set close through try-with-resources before the finally block
		// hands the connection back.
		try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + USERS_TABLE + " ORDER BY id")) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next())
					users.add(resultSetToUser(resultSet));
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return users;
	}

	/**
	 * Filter and order properties are limited to the keys of USERS_FIELD_MAP; any other name makes
	 * buildStatement throw before the query runs.
	 */
	public List<User> searchUsers(final GenericFilterQuery query) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<User> users = new LinkedList<>();
		try (PreparedStatement statement = buildStatement(connection, USERS_TABLE, query, USERS_FIELD_MAP)) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next())
					users.add(resultSetToUser(resultSet));
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return users;
	}

	/**
	 * Returns null when no row has this id; the return inside the try still passes through the
	 * finally release.
	 */
	public User getUserById(final int id) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + USERS_TABLE + " WHERE id = ?")) {
			statement.setInt(1, id);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next())
					return resultSetToUser(resultSet);
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return null;
	}

	/**
	 * The pin is parsed to an int, so "0042" is stored as 42 and a non-numeric pin throws
	 * NumberFormatException before any SQL runs; resultSetToUser pads it back to "0042" on the way
	 * out.
	 */
	public User createUser(final User user) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		// RETURNING * hands back the stored row, including the id the database assigned, so the
		// caller gets the persisted user without a second query.
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + USERS_TABLE + " (name, pin, admin, access_rights)" + " VALUES (?, ?, ?, ?) RETURNING *")) {
			statement.setString(1, user.name);
			statement.setInt(2, Integer.parseInt(user.pin));
			statement.setBoolean(3, user.isAdmin);
			statement.setString(4, user.accessRights);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					// The flag is set before returning so the finally block releases the
					// connection as successful.
					success = true;
					return resultSetToUser(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		// Reached only when the insert returned no row, in which case the connection is released
		// with success false.
		return null;
	}

	/**
	 * Passing null makes the two-argument overload write all four user properties.
	 */
	public User updateUser(User user) throws SQLException {
		return updateUser(user, null);
	}

	/**
	 * Returns null without touching the database when the user has no id; names in properties that
	 * are not among the four known ones are ignored because the loop walks allProperties.
	 */
	public User updateUser(final User user, List<String> properties) throws SQLException {
		if (user.id == null)
			return null;

		StringBuilder sb = new StringBuilder("UPDATE " + USERS_TABLE + " SET ");
		List<String> allProperties = Arrays.asList("name", "pin", "isAdmin", "accessRights");
		int count = 0;
		if (properties == null || properties.isEmpty())
			properties = allProperties;
		// Walking allProperties, not the caller's list, keeps the SET order identical to the
		// binding order below; for properties ["pin", "name"] the SQL becomes "UPDATE cashier SET
		// name=?, pin=? WHERE id=? RETURNING *" with name at 1, pin at 2 and id at 3.
		for (String property : allProperties)
			if (properties.contains(property)) {
				String field = USERS_FIELD_MAP.get(property);
				if (field == null)
					throw new SQLException("Unknown property '" + property + "'");
				sb.append(count++ > 0 ? ", " : "");
				sb.append(field);
				sb.append("=?");
			}
		sb.append(" WHERE id=? RETURNING *");

		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement(sb.toString())) {
			int paramNo = 1;
			if (properties.contains("name"))
				statement.setString(paramNo++, user.name);
			if (properties.contains("pin"))
				statement.setString(paramNo++, user.pin);
			if (properties.contains("isAdmin"))
				statement.setBoolean(paramNo++, user.isAdmin);
			if (properties.contains("accessRights"))
				statement.setString(paramNo++, user.accessRights);
			// The id takes the slot after the last bound property, so its number depends on how
			// many properties were chosen.
			statement.setInt(paramNo, user.id);

			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToUser(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Returns the deleted user as it was stored, or null when no row had that id.
	 */
	public User deleteUser(int id) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + USERS_TABLE + " WHERE id=? RETURNING *")) {
			statement.setInt(1, id);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToUser(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Overwrites every user's pin with a string of pinLength ones; 4 gives "1111" and 0 or a
	 * negative length gives an empty string.
	 */
	public void setUsersPinLength(int pinLength) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		String pin = "";
		for (int i = 0; i < pinLength; i++)
			pin += "1";
		// No WHERE clause, so all rows in the cashier table are changed.
		try (PreparedStatement statement = connection.prepareStatement("UPDATE " + USERS_TABLE + " SET pin=?")) {
			statement.setString(1, pin);
			statement.executeUpdate();
			success = true;
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
	}

	/**
	 * Returns all clients sorted by client_name.
	 */
	public List<Client> getClients() throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<Client> clients = new LinkedList<>();
		try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + CLIENTS_TABLE + " ORDER BY client_name")) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next())
					clients.add(resultSetToClient(resultSet));
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return clients;
	}

	/**
	 * Searchable and sortable properties are the keys of CLIENTS_FIELD_MAP.
	 */
	public List<Client> searchClients(GenericFilterQuery query) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<Client> clients = new LinkedList<>();
		try (PreparedStatement statement = buildStatement(connection, CLIENTS_TABLE, query, CLIENTS_FIELD_MAP)) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next())
					clients.add(resultSetToClient(resultSet));
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return clients;
	}

	/**
	 * Returns null when no client has this uuid.
	 */
	public Client getClientByUuid(final String uuid) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + CLIENTS_TABLE + " WHERE uuid = ?")) {
			statement.setString(1, uuid);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next())
					return resultSetToClient(resultSet);
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return null;
	}

	/**
	 * Only clientName is checked here; every other column is written as given, nulls included.
	 */
	public Client createClient(final Client client) throws SQLException {
		if (client.clientName == null)
			throw new SQLException("Property 'clientName' is mandatory");

		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + CLIENTS_TABLE
				+ " (uuid, status, client_name, client_number, street, city, email, phone, identification_number, cir, external_id)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING *")) {
			// A fresh random uuid is always generated, so any uuid already on the passed client is
			// ignored.
			final String uuid = UUID.randomUUID().toString();
			statement.setString(1, uuid);
			// New clients always start with STATUS_ACTIVE regardless of client.status.
			statement.setInt(2, STATUS_ACTIVE);
			statement.setString(3, client.clientName);
			statement.setString(4, client.clientNumber);
			statement.setString(5, client.street);
			statement.setString(6, client.city);
			statement.setString(7, client.email);
			statement.setString(8, client.phone);
			statement.setString(9, client.identificationNumber);
			statement.setBoolean(10, client.cir);
			statement.setString(11, client.externalId);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToClient(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Updates the row matched by uuid and returns it, or null when the uuid is null or matches
	 * nothing; a null or empty properties list writes all ten columns.
	 */
	public Client updateClient(final Client client, List<String> properties) throws SQLException {
		if (client.uuid == null)
			return null;

		StringBuilder sb = new StringBuilder("UPDATE " + CLIENTS_TABLE + " SET ");
		List<String> allProperties = Arrays.asList("status", "clientName", "clientNumber", "street", "city", "email",
				"phone", "identificationNumber", "cir", "externalId");
		int count = 0;
		if (properties == null || properties.isEmpty())
			properties = allProperties;
		// Same fixed-order pattern as updateUser: SET columns follow allProperties, so the binding
		// sequence below lines up with them.
		for (String property : allProperties)
			if (properties.contains(property)) {
				String field = CLIENTS_FIELD_MAP.get(property);
				if (field == null)
					throw new SQLException("Unknown property '" + property + "'");
				sb.append(count++ > 0 ? ", " : "");
				sb.append(field);
				sb.append("=?");
			}
		sb.append(" WHERE uuid=? RETURNING *");

		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement(sb.toString())) {
			int paramNo = 1;
			if (properties.contains("status"))
				statement.setInt(paramNo++, client.status);
			if (properties.contains("clientName"))
				statement.setString(paramNo++, client.clientName);
			if (properties.contains("clientNumber"))
				statement.setString(paramNo++, client.clientNumber);
			if (properties.contains("street"))
				statement.setString(paramNo++, client.street);
			if (properties.contains("city"))
				statement.setString(paramNo++, client.city);
			if (properties.contains("email"))
				statement.setString(paramNo++, client.email);
			if (properties.contains("phone"))
				statement.setString(paramNo++, client.phone);
			if (properties.contains("identificationNumber"))
				statement.setString(paramNo++, client.identificationNumber);
			if (properties.contains("cir"))
				statement.setBoolean(paramNo++, client.cir);
			if (properties.contains("externalId"))
				statement.setString(paramNo++, client.externalId);
			// The uuid fills the placeholder after the last chosen property.
			statement.setString(paramNo, client.uuid);

			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToClient(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Removes every client row; the shortcut cleanup query looks only at articles and categories,
	 * so none follows here.
	 */
	public void deleteClients() throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (Statement statement = connection.createStatement()) {
			statement.execute("DELETE FROM clients");
			success = true;
		} finally {
			context.databaseService.releaseUiDbConnection(connection, success);
		}
	}

	/**
	 * Returns the deleted client, or null when the uuid matched nothing.
	 */
	public Client deleteClient(String uuid) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement("DELETE FROM clients WHERE uuid=? RETURNING *")) {
			statement.setString(1, uuid);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToClient(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Writes each client by deleting any row with its uuid and inserting it again, so uuid and
	 * status come from the input rather than being generated; an empty list changes nothing and
	 * still counts as success.
	 */
	public void replaceClients(List<Client> clients) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statementDelete = connection.prepareStatement("DELETE FROM clients WHERE uuid = ?")) {
			try (PreparedStatement statementInsert = connection.prepareStatement("INSERT INTO clients"
					+ " (uuid, status, client_name, client_number, street, city, email, phone, identification_number, cir,"
					+ " external_id)" + " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				for (final Client client : clients) {
					// Deleting first means an existing row with this uuid is replaced rather than
					// duplicated by the insert below.
					statementDelete.setString(1, client.uuid);
					statementDelete.executeUpdate();

					statementInsert.setString(1, client.uuid);
					statementInsert.setInt(2, client.status);
					statementInsert.setString(3, client.clientName);
					statementInsert.setString(4, client.clientNumber);
					statementInsert.setString(5, client.street);
					statementInsert.setString(6, client.city);
					statementInsert.setString(7, client.email);
					statementInsert.setString(8, client.phone);
					statementInsert.setString(9, client.identificationNumber);
					statementInsert.setBoolean(10, client.cir);
					statementInsert.setString(11, client.externalId);
					statementInsert.executeUpdate();
				}
				// Set only after every client was written; an exception on any row leaves it false
				// for the release.
				success = true;
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
	}

	/**
	 * Returns all categories, each with its direct article count, ordered as a depth-first walk of
	 * the parent tree.
	 */
	public List<Category> getCategories() throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<Category> categories = new LinkedList<>();
		// The correlated subquery counts only articles whose category_uuid is this category, not
		// those in its subcategories.
		try (PreparedStatement statement = connection.prepareStatement("SELECT *,"
				+ " (SELECT COUNT(*) FROM " + ARTICLES_TABLE + " AS a WHERE a.category_uuid = c.uuid) AS articles_count" + " FROM " + CATEGORIES_TABLE
				+ " AS c ORDER BY parent_uuid, position, category_name")) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					Category category = resultSetToCategory(resultSet);
					category.articlesCount = resultSet.getInt("articles_count");
					categories.add(category);
				}
				// The SQL order (parent_uuid, position, category_name) fixes sibling order;
				// sortCategories then arranges the rows so that each parent precedes its subtree.
				List<Category> sortedCategories = new LinkedList<>();
				sortCategories(categories, sortedCategories, null);
				return sortedCategories;
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
	}

	/**
	 * Builds a pre-order walk: for each category whose parent is parentUuid it adds the category,
	 * then recurses into its children. With roots A and C and B under A, the output is A, B, C.
	 * Categories whose parent is not in the list are never reached, and the recursion relies on
	 * parent links forming a tree.
	 */
	private void sortCategories(List<Category> categories, List<Category> sortedCategories, String parentUuid) {
		for (Category category : categories)
			if (parentUuid == null && category.parentUuid == null || (parentUuid != null && parentUuid.equals(category.parentUuid))) {
				sortedCategories.add(category);
				sortCategories(categories, sortedCategories, category.uuid);
			}
	}

	/**
	 * Returns a flat list in the order the query asks for, without the tree ordering done by
	 * getCategories.
	 */
	public List<Category> searchCategories(GenericFilterQuery query) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<Category> categories = new LinkedList<>();
		// The subquery refers to categories.uuid because buildStatement places the bare table name
		// after FROM with no alias.
		try (PreparedStatement statement = buildStatement(connection, CATEGORIES_TABLE,
				"*, (SELECT COUNT(*) FROM " + ARTICLES_TABLE + " AS a WHERE a.category_uuid = categories.uuid) AS articles_count", query,
				CATEGORIES_FIELD_MAP)) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next()) {
					Category category = resultSetToCategory(resultSet);
					category.articlesCount = resultSet.getInt("articles_count");
					categories.add(category);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return categories;
	}

	/**
	 * Returns null when no category has this uuid; the result carries its direct article count.
	 */
	public Category getCategoryByUuid(String uuid) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		try (PreparedStatement statement = connection.prepareStatement("SELECT *,"
				+ " (SELECT COUNT(*) FROM " + ARTICLES_TABLE + " AS a WHERE a.category_uuid = c.uuid) AS articles_count" + " FROM " + CATEGORIES_TABLE
				+ " AS c WHERE uuid = ?")) {
			statement.setString(1, uuid);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					Category category = resultSetToCategory(resultSet);
					category.articlesCount = resultSet.getInt("articles_count");
					return category;
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return null;
	}

	/**
	 * The three checks run before any connection is taken, so a missing field fails without
	 * database work.
	 */
	public Category createCategory(Category category) throws SQLException {
		if (category.categoryName == null)
			throw new SQLException("Property 'categoryName' is mandatory");
		if (category.position == null)
			throw new SQLException("Property 'position' is mandatory");
		if (category.color == null)
			throw new SQLException("Property 'color' is mandatory");

		// The parent lookup borrows and releases its own connection before this method acquires
		// one.
		if (category.parentUuid != null) {
			Category parentCategory = getCategoryByUuid(category.parentUuid);
			if (parentCategory == null)
				throw new SQLException("Category with uuid '" + category.parentUuid + "' does not exist");
		}

		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + CATEGORIES_TABLE
				+ " (uuid, parent_uuid, category_name, position, color, external_id)" + " VALUES (?, ?, ?, ?, ?, ?) RETURNING *")) {
			// A new random uuid is always generated; category.uuid is ignored.
			final String uuid = UUID.randomUUID().toString();
			statement.setString(1, uuid);
			statement.setString(2, category.parentUuid);
			statement.setString(3, category.categoryName);
			// position is unboxed here; the null check above is what prevents a
			// NullPointerException.
			statement.setInt(4, category.position);
			statement.setString(5, category.color);
			statement.setString(6, category.externalId);

			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToCategory(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Only name, position, color and externalId can change; parentUuid is not in allProperties, so
	 * a category cannot be moved by this method. Returns null when uuid is null or matches no row.
	 */
	public Category updateCategory(Category category, List<String> properties) throws SQLException {
		if (category.uuid == null)
			return null;

		StringBuilder sb = new StringBuilder("UPDATE categories SET ");
		List<String> allProperties = Arrays.asList("categoryName", "position", "color", "externalId");
		int count = 0;
		if (properties == null || properties.isEmpty())
			properties = allProperties;
		for (String property : allProperties)
			if (properties.contains(property)) {
				String field = CATEGORIES_FIELD_MAP.get(property);
				if (field == null)
					throw new SQLException("Unknown property '" + property + "'");
				sb.append(count++ > 0 ? ", " : "");
				sb.append(field);
				sb.append("=?");
			}
		sb.append(" WHERE uuid=? RETURNING *");

		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement(sb.toString())) {
			int paramNo = 1;
			if (properties.contains("categoryName"))
				statement.setString(paramNo++, category.categoryName);
			if (properties.contains("position"))
				statement.setInt(paramNo++, category.position);
			if (properties.contains("color"))
				statement.setString(paramNo++, category.color);
			if (properties.contains("externalId"))
				statement.setString(paramNo++, category.externalId);
			statement.setString(paramNo, category.uuid);

			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToCategory(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Removes all categories after detaching every article from them, then removes shortcuts left
	 * pointing at deleted rows.
	 */
	public void deleteCategories() throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (Statement statement = connection.createStatement()) {
			// Articles are detached first so none is left holding the uuid of a removed category.
			statement.execute("UPDATE articles SET category_uuid = NULL");
			statement.execute("DELETE FROM categories");
			success = true;
		} finally {
			context.databaseService.releaseUiDbConnection(connection, success);
		}
		// Runs after the connection above was released, using its own connection.
		deleteStaleShortcuts();
	}

	/**
	 * Loads the whole tree through getCategories and returns the descendants of the given category
	 * followed by the category itself, so the list ends with the starting node.
	 */
	public List<Category> getCategoriesBelow(Category category) throws SQLException {
		List<Category> categories = getCategories();
		List<Category> result = new LinkedList<>();
		getChildCategories(category, categories, result);
		result.add(category);
		return result;
	}

	/**
	 * Post-order walk: each child's own descendants are added before the child, so for A with
	 * child B and grandchild C the result is C, B. The parent's uuid must not be null, since
	 * equals is called on it.
	 */
	private void getChildCategories(Category parentCategory, List<Category> categories, List<Category> result) {
		for (Category category : categories)
			if (parentCategory.uuid.equals(category.parentUuid)) {
				getChildCategories(category, categories, result);
				result.add(category);
			}
	}

	/**
	 * Detaches articles, deletes the category and removes shortcuts that target it, all on one
	 * connection; returns the deleted category or null when the uuid matched nothing.
	 */
	public Category deleteCategory(String uuid) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		// Articles are detached before the delete, and this update runs even when no category ends
		// up matching the uuid.
		try (PreparedStatement statementArticle = connection.prepareStatement("UPDATE articles SET category_uuid = NULL WHERE category_uuid = ?")) {
			try (PreparedStatement statementCategory = connection.prepareStatement("DELETE FROM categories WHERE uuid=? RETURNING *")) {
				statementArticle.setString(1, uuid);
				statementArticle.executeUpdate();

				statementCategory.setString(1, uuid);
				try (ResultSet resultSet = statementCategory.executeQuery()) {
					if (resultSet.next()) {
						Category category = resultSetToCategory(resultSet);
						// Shortcuts store either an article uuid or a category uuid in their
						// articleId column, so this removes buttons that opened the deleted
						// category.
						try (PreparedStatement statementShortcut = connection
								.prepareStatement("DELETE FROM " + ARTICLES_SHORTCUTS_TABLE + " WHERE articleId=?")) {
							statementShortcut.setString(1, uuid);
							statementShortcut.executeUpdate();
						}
						// Only reached once the category row and its shortcuts were deleted.
						success = true;
						return category;
					}
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Same delete-then-insert replace as replaceClients, keyed by category uuid, so uuid and
	 * parent links are taken from the input.
	 */
	public void replaceCategories(List<Category> categories) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statementDelete = connection.prepareStatement("DELETE FROM categories WHERE uuid = ?")) {
			try (PreparedStatement statementInsert = connection.prepareStatement("INSERT INTO categories"
					+ " (uuid, parent_uuid, category_name, position, color, external_id)" + " VALUES (?, ?, ?, ?, ?, ?)")) {
				for (final Category category : categories) {
					statementDelete.setString(1, category.uuid);
					statementDelete.executeUpdate();

					statementInsert.setString(1, category.uuid);
					statementInsert.setString(2, category.parentUuid);
					statementInsert.setString(3, category.categoryName);
					// position is unboxed, so a category with a null position throws here and
					// leaves success false.
					statementInsert.setInt(4, category.position);
					statementInsert.setString(5, category.color);
					statementInsert.setString(6, category.externalId);
					statementInsert.executeUpdate();
				}
				success = true;
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		// Categories that disappeared may have been shortcut targets, so stale shortcuts are swept
		// afterwards on a separate connection.
		deleteStaleShortcuts();
	}

	/**
	 * Articles without an articleId, and then without a name, sort to the end.
	 */
	public List<Article> getArticles() throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<Article> articles = new LinkedList<>();
		try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + ARTICLES_TABLE
				+ " ORDER BY articleId NULLS LAST, name NULLS LAST")) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next())
					articles.add(resultSetToArticle(resultSet));
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return articles;
	}

	/**
	 * When onlyWithQuantity is true, a null quantity counts as zero through COALESCE and is
	 * excluded together with real zeros; negative quantities are kept.
	 */
	public List<Article> getArticlesInventory(boolean onlyWithQuantity) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<Article> articles = new LinkedList<>();
		try (PreparedStatement statement = connection.prepareStatement(onlyWithQuantity
				? "SELECT * FROM " + ARTICLES_TABLE + " WHERE COALESCE(quantity, 0) <> 0 ORDER BY name"
				: "SELECT * FROM " + ARTICLES_TABLE + " ORDER BY name")) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next())
					articles.add(resultSetToArticle(resultSet));
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return articles;
	}

	/**
	 * The API property "qty" maps to the quantity column; see ARTICLES_FIELD_MAP for the full set
	 * of searchable names.
	 */
	public List<Article> searchArticles(GenericFilterQuery query) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<Article> articles = new LinkedList<>();
		try (PreparedStatement statement = buildStatement(connection, ARTICLES_TABLE, query, ARTICLES_FIELD_MAP)) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next())
					articles.add(resultSetToArticle(resultSet));
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return articles;
	}

	/**
	 * Returns null when no article has this uuid.
	 */
	public Article getArticleByUuid(String uuid) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + ARTICLES_TABLE + " WHERE uuid = ?")) {
			statement.setString(1, uuid);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next())
					return resultSetToArticle(resultSet);
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return null;
	}

	/**
	 * An empty table still yields one row with a NULL maximum, and getInt reads that NULL as 0, so
	 * the result is 0 rather than null.
	 */
	public Integer getMaxArticleId() throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		try (PreparedStatement statement = connection.prepareStatement("SELECT MAX(articleId) AS maxArticleId FROM " + ARTICLES_TABLE)) {
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next())
					return resultSet.getInt("maxArticleId");
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return null;
	}

	/**
	 * Name, price and taxGroups are required; everything else may be null.
	 */
	public Article createArticle(final Article article) throws SQLException {
		if (article.name == null)
			throw new SQLException("Property 'name' is mandatory");
		if (article.price == null)
			throw new SQLException("Property 'price' is mandatory");
		if (article.taxGroups == null)
			throw new SQLException("Property 'taxGroups' is mandatory");

		// The category must already exist; its lookup uses a separate connection released before
		// this one is taken.
		if (article.categoryUuid != null) {
			Category category = getCategoryByUuid(article.categoryUuid);
			if (category == null)
				throw new SQLException("Category '" + article.categoryUuid + "' does not exist");
		}

		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement("INSERT INTO " + ARTICLES_TABLE
				+ " (uuid, name, uom, articleId, price, priceLocked, quantity, taxGroups, gtin, tax_category, tax_reason, category_uuid, external_id, status)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?) RETURNING *")) {
			// A new random uuid is always generated, so article.uuid is ignored.
			final String uuid = UUID.randomUUID().toString();
			statement.setString(1, uuid);
			statement.setString(2, article.name);
			statement.setString(3, article.uom);
			// articleId may be null; the helper writes a typed SQL NULL instead of unboxing.
			setIntegerNullable(statement, 4, article.articleId);
			statement.setBigDecimal(5, article.price);
			statement.setBoolean(6, article.priceLocked);
			statement.setBigDecimal(7, article.qty);
			statement.setString(8, article.taxGroups);
			statement.setString(9, article.gtin);
			statement.setString(10, article.taxCategory);
			statement.setString(11, article.taxReason);
			statement.setString(12, article.categoryUuid);
			statement.setString(13, article.externalId);
			// New articles always start active, whatever article.status holds.
			statement.setInt(14, STATUS_ACTIVE);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToArticle(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Returns null without touching the database when uuid is null; a null or empty properties
	 * list writes all thirteen columns.
	 */
	public Article updateArticle(final Article article, List<String> properties) throws SQLException {
		if (article.uuid == null)
			return null;

		StringBuilder sb = new StringBuilder("UPDATE " + ARTICLES_TABLE + " SET ");
		List<String> allProperties = Arrays.asList("name", "uom", "articleId", "price", "priceLocked", "qty", "taxGroups",
				"gtin", "taxCategory", "taxReason", "categoryUuid", "externalId", "status");
		int count = 0;
		if (properties == null || properties.isEmpty())
			properties = allProperties;
		// The category is checked only when categoryUuid is being written and is non-null, so
		// sending categoryUuid as null clears the article's category without a lookup.
		if (properties.contains("categoryUuid") && article.categoryUuid != null) {
			Category category = getCategoryByUuid(article.categoryUuid);
			if (category == null)
				throw new SQLException("Category with uuid '" + article.categoryUuid + "' does not exist");
		}
		// Fixed iteration over allProperties keeps the SET column order in step with the binding
		// sequence that follows.
		for (String property : allProperties)
			if (properties.contains(property)) {
				String field = ARTICLES_FIELD_MAP.get(property);
				if (field == null)
					throw new SQLException("Unknown property '" + property + "'");
				sb.append(count++ > 0 ? ", " : "");
				sb.append(field);
				sb.append("=?");
			}
		sb.append(" WHERE uuid=? RETURNING *");

		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement(sb.toString())) {
			int paramNo = 1;
			if (properties.contains("name"))
				statement.setString(paramNo++, article.name);
			if (properties.contains("uom"))
				statement.setString(paramNo++, article.uom);
			// articleId may be set to SQL NULL here.
			if (properties.contains("articleId"))
				setIntegerNullable(statement, paramNo++, article.articleId);
			if (properties.contains("price"))
				statement.setBigDecimal(paramNo++, article.price);
			if (properties.contains("priceLocked"))
				statement.setBoolean(paramNo++, article.priceLocked);
			if (properties.contains("qty"))
				statement.setBigDecimal(paramNo++, article.qty);
			if (properties.contains("taxGroups"))
				statement.setString(paramNo++, article.taxGroups);
			if (properties.contains("gtin"))
				statement.setString(paramNo++, article.gtin);
			if (properties.contains("taxCategory"))
				statement.setString(paramNo++, article.taxCategory);
			if (properties.contains("taxReason"))
				statement.setString(paramNo++, article.taxReason);
			if (properties.contains("categoryUuid"))
				statement.setString(paramNo++, article.categoryUuid);
			if (properties.contains("externalId"))
				statement.setString(paramNo++, article.externalId);
			if (properties.contains("status"))
				statement.setInt(paramNo++, article.status);
			// The uuid fills the placeholder after the last chosen property.
			statement.setString(paramNo, article.uuid);

			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToArticle(resultSet);
				}
				// Returning inside the try still runs the finally, which releases the connection
				// with success false.
				return null;
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
	}

	/**
	 * Adds quantityChange to the stored quantity in one statement, treating NULL as zero: a NULL
	 * quantity with change -2 becomes -2.00, and 3 with change 1.5 becomes 4.5. Returns null when
	 * the uuid matches nothing.
	 */
	public Article updateArticleInventory(String uuid, BigDecimal quantityChange) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection
				.prepareStatement("UPDATE " + ARTICLES_TABLE + " SET quantity = COALESCE(quantity, 0.00) + ?  WHERE uuid=? RETURNING *")) {
			statement.setBigDecimal(1, quantityChange);
			statement.setString(2, uuid);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToArticle(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Deletes every article, then removes shortcuts whose article no longer exists.
	 */
	public void deleteArticles() throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (Statement statement = connection.createStatement()) {
			statement.execute("DELETE FROM " + ARTICLES_TABLE);
			success = true;
		} finally {
			context.databaseService.releaseUiDbConnection(connection, success);
		}
		// Runs on a separate connection after the delete's connection was released.
		deleteStaleShortcuts();
	}

	/**
	 * Deletes the article and its shortcuts on the same connection; returns the deleted article or
	 * null when the uuid matched nothing.
	 */
	public Article deleteArticle(String uuid) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + ARTICLES_TABLE + " WHERE uuid=? RETURNING *")) {
			statement.setString(1, uuid);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					Article article = resultSetToArticle(resultSet);
					// Shortcuts keep the article uuid in their articleId column, so this removes
					// every button pointing at the deleted article.
					try (PreparedStatement statementShortcut = connection
							.prepareStatement("DELETE FROM " + ARTICLES_SHORTCUTS_TABLE + " WHERE articleId=?")) {
						statementShortcut.setString(1, uuid);
						statementShortcut.executeUpdate();
					}
					success = true;
					return article;
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Delete-then-insert replace keyed by article uuid; unlike createArticle, uuid and status come
	 * from each input article.
	 */
	public void replaceArticles(List<Article> articles) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statementDelete = connection.prepareStatement("DELETE FROM articles WHERE uuid = ?")) {
			try (PreparedStatement statementInsert = connection.prepareStatement("INSERT INTO articles"
					+ " (uuid, name, uom, articleId, price, priceLocked, quantity, taxGroups, gtin, tax_category, tax_reason,"
					+ " category_uuid, external_id, status)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)")) {
				for (final Article article : articles) {
					statementDelete.setString(1, article.uuid);
					statementDelete.executeUpdate();

					statementInsert.setString(1, article.uuid);
					statementInsert.setString(2, article.name);
					statementInsert.setString(3, article.uom);
					setIntegerNullable(statementInsert, 4, article.articleId);
					statementInsert.setBigDecimal(5, article.price);
					statementInsert.setBoolean(6, article.priceLocked);
					statementInsert.setBigDecimal(7, article.qty);
					statementInsert.setString(8, article.taxGroups);
					statementInsert.setString(9, article.gtin);
					statementInsert.setString(10, article.taxCategory);
					statementInsert.setString(11, article.taxReason);
					statementInsert.setString(12, article.categoryUuid);
					statementInsert.setString(13, article.externalId);
					statementInsert.setInt(14, article.status);
					statementInsert.executeUpdate();
				}
				success = true;
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		// Runs on a separate connection after this method's connection was released.
		deleteStaleShortcuts();
	}

	/**
	 * Returns the shortcuts under one parent, or at top level when parentId is null, sorted by
	 * position and id, each linked to its article when one exists.
	 */
	public List<ArticleShortcut> getArticlesShortcuts(Integer parentId) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<ArticleShortcut> articlesShortcuts = new LinkedList<>();
		// A separate SQL text is needed for the top level because "parent = NULL" never matches in
		// SQL.
		try (PreparedStatement statement = connection
				.prepareStatement(parentId != null ? "SELECT * FROM " + ARTICLES_SHORTCUTS_TABLE + " WHERE parent=? ORDER BY position, id"
						: "SELECT * FROM " + ARTICLES_SHORTCUTS_TABLE + " WHERE parent IS NULL ORDER BY position, id")) {
			if (parentId != null)
				statement.setInt(1, parentId);
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next())
					articlesShortcuts.add(resultSetToArticleShortcut(resultSet));
			}
			// Shortcuts with a null or empty articleUuid are free-standing buttons and keep their
			// stored name.
			for (ArticleShortcut articleShortcut : articlesShortcuts)
				if (articleShortcut.articleUuid != null && !articleShortcut.articleUuid.isEmpty()) {
					// Each lookup borrows another connection while this method still holds its
					// own, so one call uses two connections at once.
					articleShortcut.article = getArticleByUuid(articleShortcut.articleUuid);
					// The article's current name replaces the stored one; when no article matches,
					// a warning is logged and the shortcut keeps its stored name with a null
					// article.
					if (articleShortcut.article != null)
						articleShortcut.name = articleShortcut.article.name;
					else
						logger.warn("No article {}", articleShortcut.articleUuid);
				}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return articlesShortcuts;
	}

	/**
	 * Position must be positive, and at least one of articleUuid or name must be given.
	 */
	public ArticleShortcut createArticleShortcut(ArticleShortcut articleShortcut) throws SQLException {
		if (articleShortcut.position <= 0)
			throw new SQLException("Property 'position' is invalid");
		if (articleShortcut.articleUuid == null && articleShortcut.name == null)
			throw new SQLException("Either property 'articleUuid' or 'name' must be present");

		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		// Checks whether the slot under the same parent, or at top level when parentId is null, is
		// already taken.
		try (PreparedStatement statementSelect = connection.prepareStatement(articleShortcut.parentId != null
				? "SELECT 1 FROM " + ARTICLES_SHORTCUTS_TABLE + " WHERE parent=? AND position=?"
				: "SELECT 1 FROM " + ARTICLES_SHORTCUTS_TABLE + " WHERE parent IS NULL AND position=?")) {
			try (PreparedStatement statementInsert = connection.prepareStatement("INSERT INTO " + ARTICLES_SHORTCUTS_TABLE
					+ " (articleId, parent, position, name, color, imgUrl, quantity)" + " VALUES (?, ?, ?, ?, ?, ?, ?) RETURNING *")) {
				if (articleShortcut.parentId != null) {
					statementSelect.setInt(1, articleShortcut.parentId);
					statementSelect.setInt(2, articleShortcut.position);
				} else
					statementSelect.setInt(1, articleShortcut.position);
				// An occupied slot makes the method return null without inserting, and the
				// connection is released with success false.
				try (ResultSet resultSet = statementSelect.executeQuery()) {
					if (resultSet.next())
						return null;
				}

				statementInsert.setString(1, articleShortcut.articleUuid);
				// parentId may be null, which puts the shortcut at top level.
				setIntegerNullable(statementInsert, 2, articleShortcut.parentId);
				statementInsert.setInt(3, articleShortcut.position);
				statementInsert.setString(4, articleShortcut.name);
				statementInsert.setString(5, articleShortcut.color);
				statementInsert.setString(6, articleShortcut.imageUrl);
				statementInsert.setBigDecimal(7, articleShortcut.quantity);
				try (ResultSet resultSet = statementInsert.executeQuery()) {
					if (resultSet.next()) {
						success = true;
						return resultSetToArticleShortcut(resultSet);
					}
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Updates the shortcut with this id and returns it, or null when the id is null or matches
	 * nothing.
	 */
	public ArticleShortcut updateArticleShortcut(ArticleShortcut articleShortcut, List<String> properties) throws SQLException {
		if (articleShortcut.id == null)
			return null;

		StringBuilder sb = new StringBuilder("UPDATE " + ARTICLES_SHORTCUTS_TABLE + " SET ");
		List<String> allProperties = Arrays.asList("articleUuid", "parentId", "position", "name", "color", "imageUrl", "quantity");
		int count = 0;
		// A null or empty list writes every field except articleUuid and parentId, which are
		// written only when named.
		if (properties == null || properties.isEmpty())
			properties = allProperties.subList(2, allProperties.size());
		// SET columns follow allProperties order, matching the binding sequence below; the list
		// chosen above decides which are included.
		for (String property : allProperties)
			if (properties.contains(property)) {
				String field = ARTICLES_SHORTCUTS_FIELD_MAP.get(property);
				if (field == null)
					throw new SQLException("Unknown property '" + property + "'");
				sb.append(count++ > 0 ? ", " : "");
				sb.append(field);
				sb.append("=?");
			}
		sb.append(" WHERE id=? RETURNING *");

		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement(sb.toString())) {
			int paramNo = 1;
			if (properties.contains("articleUuid"))
				statement.setString(paramNo++, articleShortcut.articleUuid);
			if (properties.contains("parentId"))
				setIntegerNullable(statement, paramNo++, articleShortcut.parentId);
			if (properties.contains("position"))
				statement.setInt(paramNo++, articleShortcut.position);
			if (properties.contains("name"))
				statement.setString(paramNo++, articleShortcut.name);
			if (properties.contains("color"))
				statement.setString(paramNo++, articleShortcut.color);
			if (properties.contains("imageUrl"))
				statement.setString(paramNo++, articleShortcut.imageUrl);
			if (properties.contains("quantity"))
				statement.setBigDecimal(paramNo++, articleShortcut.quantity);
			// The id fills the placeholder after the last chosen property.
			statement.setInt(paramNo, articleShortcut.id);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToArticleShortcut(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Returns the deleted shortcut, or null when the id matched nothing.
	 */
	public ArticleShortcut deleteArticleShortcut(int id) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + ARTICLES_SHORTCUTS_TABLE + " WHERE id=? RETURNING *")) {
			statement.setInt(1, id);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToArticleShortcut(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Deletes whatever shortcut occupies a slot, using IS NULL for top level because "= NULL"
	 * never matches; returns it, or null when the slot was empty.
	 */
	public ArticleShortcut deleteArticleShortcutOnPosition(Integer parentId, int position) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement(parentId != null
				? "DELETE FROM " + ARTICLES_SHORTCUTS_TABLE + " WHERE parent=? AND position=? RETURNING *"
				: "DELETE FROM " + ARTICLES_SHORTCUTS_TABLE + " WHERE parent IS NULL AND position=? RETURNING *")) {
			if (parentId != null) {
				statement.setInt(1, parentId);
				statement.setInt(2, position);
			} else
				statement.setInt(1, position);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToArticleShortcut(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Deletes shortcuts whose articleId names neither an existing article nor an existing
	 * category; shortcuts with a null or empty articleId are kept.
	 */
	public void deleteStaleShortcuts() throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (Statement statement = connection.createStatement()) {
			// The two left joins leave a.uuid and c.uuid null exactly when the stored id matches
			// no article and no category, which is what the WHERE clause selects.
			statement.execute("DELETE FROM " + ARTICLES_SHORTCUTS_TABLE + " WHERE id IN ("
					+ "SELECT mcp.id FROM " + ARTICLES_SHORTCUTS_TABLE + " AS mcp"
					+ " LEFT JOIN " + ARTICLES_TABLE + " AS a ON a.uuid = mcp.articleId"
					+ " LEFT JOIN " + CATEGORIES_TABLE + " AS c ON c.uuid = mcp.articleId"
					+ " WHERE mcp.articleId IS NOT NULL AND mcp.articleId <> '' AND a.uuid IS NULL AND c.uuid IS NULL)");
			success = true;
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
	}

	/**
	 * Returns all positions ordered by position, with id breaking ties.
	 */
	public List<Position> getPositions() throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<Position> positions = new LinkedList<>();
		try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + POSITIONS_TABLE + " ORDER BY position, id")) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next())
					positions.add(resultSetToPosition(resultSet));
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return positions;
	}

	/**
	 * Searchable and sortable properties are the keys of POSITIONS_FIELD_MAP.
	 */
	public List<Position> searchPositions(GenericFilterQuery query) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<Position> positions = new LinkedList<>();
		try (PreparedStatement statement = buildStatement(connection, POSITIONS_TABLE, query, POSITIONS_FIELD_MAP)) {
			try (ResultSet resultSet = statement.executeQuery()) {
				while (resultSet.next())
					positions.add(resultSetToPosition(resultSet));
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return positions;
	}

	/**
	 * Returns null when no position has this id.
	 */
	public Position getPositionById(final int id) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		List<Position> positions = new LinkedList<>();
		try (PreparedStatement statement = connection.prepareStatement("SELECT * FROM " + POSITIONS_TABLE + " WHERE id = ?")) {
			statement.setInt(1, id);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next())
					return resultSetToPosition(resultSet);
			}
		} finally {
			databaseService.releaseUiDbConnection(connection);
		}
		return null;
	}

	/**
	 * Position must be positive; returns null without inserting when that position number is
	 * already used.
	 */
	public Position createPosition(Position position) throws SQLException {
		if (position.position <= 0)
			throw new SQLException("Property 'position' is invalid");

		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		// Unlike shortcuts, position numbers are checked across the whole table, with no parent
		// grouping.
		try (PreparedStatement statementSelect = connection.prepareStatement("SELECT 1 FROM " + POSITIONS_TABLE + " WHERE position=?")) {
			try (PreparedStatement statementInsert = connection
					.prepareStatement("INSERT INTO " + POSITIONS_TABLE + " (position, name, color, invoice)" + " VALUES (?, ?, ?, ?) RETURNING *")) {
				statementSelect.setInt(1, position.position);
				try (ResultSet resultSet = statementSelect.executeQuery()) {
					if (resultSet.next())
						return null;
				}

				statementInsert.setInt(1, position.position);
				statementInsert.setString(2, position.name);
				statementInsert.setString(3, position.color);
				statementInsert.setString(4, position.invoice);
				try (ResultSet resultSet = statementInsert.executeQuery()) {
					if (resultSet.next()) {
						success = true;
						return resultSetToPosition(resultSet);
					}
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Passing null makes the two-argument overload write all four columns.
	 */
	public Position updatePosition(Position position) throws SQLException {
		return updatePosition(position, null);
	}

	/**
	 * Returns null without touching the database when id is null; otherwise the same fixed-order
	 * partial update as the other entities.
	 */
	public Position updatePosition(final Position position, List<String> properties) throws SQLException {
		if (position.id == null)
			return null;

		StringBuilder sb = new StringBuilder("UPDATE " + POSITIONS_TABLE + " SET ");
		List<String> allProperties = Arrays.asList("position", "name", "color", "invoice");
		int count = 0;
		if (properties == null || properties.isEmpty())
			properties = allProperties;
		for (String property : allProperties)
			if (properties.contains(property)) {
				String field = POSITIONS_FIELD_MAP.get(property);
				if (field == null)
					throw new SQLException("Unknown property '" + property + "'");
				sb.append(count++ > 0 ? ", " : "");
				sb.append(field);
				sb.append("=?");
			}
		sb.append(" WHERE id=? RETURNING *");

		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement(sb.toString())) {
			int paramNo = 1;
			if (properties.contains("position"))
				statement.setInt(paramNo++, position.position);
			if (properties.contains("name"))
				statement.setString(paramNo++, position.name);
			if (properties.contains("color"))
				statement.setString(paramNo++, position.color);
			if (properties.contains("invoice"))
				statement.setString(paramNo++, position.invoice);
			// The id fills the placeholder after the last chosen property.
			statement.setInt(paramNo, position.id);

			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToPosition(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Deletes by position number rather than id; returns the removed row or null when that number
	 * is unused.
	 */
	public Position deletePositionOnPosition(final int position) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + POSITIONS_TABLE + " WHERE position=? RETURNING *")) {
			statement.setInt(1, position);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToPosition(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Deletes by id; returns the removed row or null when none matched.
	 */
	public Position deletePosition(final int id) throws SQLException {
		Connection connection = databaseService.getUiDbConnection();
		boolean success = false;
		try (PreparedStatement statement = connection.prepareStatement("DELETE FROM " + POSITIONS_TABLE + " WHERE id=? RETURNING *")) {
			statement.setInt(1, id);
			try (ResultSet resultSet = statement.executeQuery()) {
				if (resultSet.next()) {
					success = true;
					return resultSetToPosition(resultSet);
				}
			}
		} finally {
			databaseService.releaseUiDbConnection(connection, success);
		}
		return null;
	}

	/**
	 * Maps one cashier row; column admin becomes isAdmin and access_rights becomes accessRights.
	 */
	private User resultSetToUser(ResultSet resultSet) throws SQLException {
		User user = new User();
		user.id = resultSet.getInt("id");
		user.name = resultSet.getString("name");
		// The stored pin is left-padded with spaces to width 4, then spaces turn into zeros: 42
		// reads as "  42" and becomes "0042". Pins of four or more characters are unchanged.
		user.pin = String.format("%4s", resultSet.getString("pin")).replace(' ', '0');
		user.isAdmin = resultSet.getBoolean("admin");
		user.accessRights = resultSet.getString("access_rights");
		return user;
	}

	/**
	 * Maps one clients row onto a Client, column by column.
	 */
	private Client resultSetToClient(ResultSet resultSet) throws SQLException {
		Client client = new Client();
		client.uuid = resultSet.getString("uuid");
		client.status = resultSet.getInt("status");
		client.clientName = resultSet.getString("client_name");
		client.clientNumber = resultSet.getString("client_number");
		client.street = resultSet.getString("street");
		client.city = resultSet.getString("city");
		client.email = resultSet.getString("email");
		client.phone = resultSet.getString("phone");
		client.identificationNumber = resultSet.getString("identification_number");
		client.cir = resultSet.getBoolean("cir");
		client.externalId = resultSet.getString("external_id");
		return client;
	}

	/**
	 * Public mapper for an articles row; the quantity column becomes qty and a NULL articleId
	 * stays null.
	 */
	public Article resultSetToArticle(ResultSet resultSet) throws SQLException {
		Article article = new Article();
		article.uuid = resultSet.getString("uuid");
		article.name = resultSet.getString("name");
		article.uom = resultSet.getString("uom");
		// getInt alone would turn a NULL articleId into 0, so the nullable helper is used.
		article.articleId = getIntegerNullable(resultSet, "articleId");
		article.price = resultSet.getBigDecimal("price");
		article.priceLocked = resultSet.getBoolean("priceLocked");
		article.qty = resultSet.getBigDecimal("quantity");
		article.taxGroups = resultSet.getString("taxGroups");
		article.gtin = resultSet.getString("gtin");
		article.taxCategory = resultSet.getString("tax_category");
		article.taxReason = resultSet.getString("tax_reason");
		article.categoryUuid = resultSet.getString("category_uuid");
		article.externalId = resultSet.getString("external_id");
		article.status = resultSet.getInt("status");
		return article;
	}

	/**
	 * The articleId column holds a uuid string, read into articleUuid; a NULL parent stays null,
	 * marking a top-level shortcut.
	 */
	private ArticleShortcut resultSetToArticleShortcut(ResultSet resultSet) throws SQLException {
		ArticleShortcut articleShortcut = new ArticleShortcut();
		articleShortcut.id = resultSet.getInt("id");
		articleShortcut.articleUuid = resultSet.getString("articleId");
		articleShortcut.parentId = getIntegerNullable(resultSet, "parent");
		articleShortcut.position = resultSet.getInt("position");
		articleShortcut.name = resultSet.getString("name");
		articleShortcut.color = resultSet.getString("color");
		articleShortcut.imageUrl = resultSet.getString("imgUrl");
		articleShortcut.quantity = resultSet.getBigDecimal("quantity");
		return articleShortcut;
	}

	/**
	 * Leaves articlesCount unset; callers that select articles_count fill it in themselves.
	 */
	private Category resultSetToCategory(ResultSet resultSet) throws SQLException {
		Category category = new Category();
		category.uuid = resultSet.getString("uuid");
		category.parentUuid = resultSet.getString("parent_uuid");
		category.categoryName = resultSet.getString("category_name");
		category.position = resultSet.getInt("position");
		category.color = resultSet.getString("color");
		category.externalId = resultSet.getString("external_id");
		return category;
	}

	/**
	 * Maps one horeca_position row onto a Position.
	 */
	private Position resultSetToPosition(ResultSet resultSet) throws SQLException {
		Position position = new Position();
		position.id = resultSet.getInt("id");
		position.position = resultSet.getInt("position");
		position.name = resultSet.getString("name");
		position.color = resultSet.getString("color");
		position.invoice = resultSet.getString("invoice");
		return position;
	}

	/**
	 * Writes a typed SQL NULL for a null Integer, since setInt would fail when unboxing it.
	 */
	private void setIntegerNullable(final PreparedStatement statement, int paramNo, final Integer value) throws SQLException {
		if (value != null)
			statement.setInt(paramNo, value);
		else
			statement.setNull(paramNo, Types.INTEGER);
	}

	/**
	 * getInt returns 0 for SQL NULL, so wasNull, checked right after the read, tells a real 0 from
	 * a missing value.
	 */
	private Integer getIntegerNullable(final ResultSet resultSet, final String fieldName) throws SQLException {
		int value = resultSet.getInt(fieldName);
		return resultSet.wasNull() ? null : value;
	}

	/**
	 * Shortcut for searches that select every column.
	 */
	private PreparedStatement buildStatement(final Connection connection, final String table, final GenericFilterQuery query,
			final Map<String, String> fieldsMap) throws SQLException {
		return buildStatement(connection, table, "*", query, fieldsMap);
	}

	/**
	 * Assembles SELECT, optional WHERE, ORDER BY and LIMIT from the query and returns an open
	 * statement that the caller must close. Property names are translated through fieldsMap and
	 * any unknown name throws, so only mapped column names reach the SQL text, while condition
	 * values become placeholders.
	 */
	private PreparedStatement buildStatement(final Connection connection, final String table, final String selectQueryPart,
			final GenericFilterQuery query, final Map<String, String> fieldsMap) throws SQLException {
		List<String> values = new LinkedList<>();
		StringBuilder sb = new StringBuilder("SELECT ");
		sb.append(selectQueryPart);
		sb.append(" FROM ");
		sb.append(table);

		// With no filter or no conditions, no WHERE clause is emitted and all rows match.
		if (query.filter != null && query.filter.conditions != null && !query.filter.conditions.isEmpty()) {
			int count = 0;
			// the filter type is written into the SQL, so only AND / OR are accepted
			String filterType = String.valueOf(query.filter.type);
			// With a single condition the type is never written out, so any value, null included,
			// passes.
			if (query.filter.conditions.size() > 1 && !"AND".equalsIgnoreCase(filterType) && !"OR".equalsIgnoreCase(filterType))
				throw new SQLException("Invalid filter type " + filterType);
			sb.append(" WHERE");
			for (GenericFilterCondition condition : query.filter.conditions) {
				// Lookup in fieldsMap both translates the API name and rejects names that are not
				// mapped.
				String field = fieldsMap.get(condition.property);
				if (field == null)
					throw new SQLException("Invalid condition property '" + condition.property + "'");
				// The first condition gets a leading space, later ones the filter type: conditions
				// on name with "~" and price with ">=" under AND on articles give "SELECT * FROM
				// articles WHERE name LIKE ? AND price >= ?".
				sb.append(count++ > 0 ? " " + query.filter.type + " " : " ");
				sb.append(field);
				if (OP_EQUAL.equals(condition.op))
					sb.append(" = ");
				else if (OP_NOT_EQUAL.equals(condition.op))
					sb.append(" <> ");
				else if (OP_LIKE.equals(condition.op))
					sb.append(" LIKE ");
				else if (OP_LESS.equals(condition.op))
					sb.append(" < ");
				else if (OP_LESS_OR_EQUAL.equals(condition.op))
					sb.append(" <= ");
				else if (OP_GREATER.equals(condition.op))
					sb.append(" > ");
				else if (OP_GREATER_OR_EQUAL.equals(condition.op))
					sb.append(" >= ");
				else
					throw new SQLException("Invalid operator " + condition.op);
				sb.append("?");
				// Values are collected in condition order so that placeholder numbers line up with
				// them when binding.
				values.add(condition.value);
			}
		}

		// Order entries go through the same fieldsMap check as filter conditions.
		if (query.order != null && !query.order.isEmpty()) {
			int count = 0;
			sb.append(" ORDER BY");
			for (GenericFilterOrder order : query.order) {
				String field = fieldsMap.get(order.property);
				if (field == null)
					throw new SQLException("Invalid order property '" + order.property + "'");
				sb.append(count++ > 0 ? ", " : " ");
				sb.append(field);
				// A null direction, "+" or its case-insensitive match sorts ascending; "-" sorts
				// descending; anything else throws.
				if (order.direction == null || DIR_ASC.equalsIgnoreCase(order.direction))
					sb.append(" ASC");
				else if (DIR_DESC.equalsIgnoreCase(order.direction))
					sb.append(" DESC");
				else
					throw new SQLException("Invalid order direction " + order.direction);
			}
		}

		// The offset is written only together with a limit: limit 20 with offset 40 gives " LIMIT
		// 40,20", and an offset without a limit is dropped.
		if (query.limit != null) {
			sb.append(" LIMIT ");
			if (query.offset != null) {
				sb.append(query.offset);
				sb.append(',');
			}
			sb.append(query.limit);
		}

		// Every value is bound with setString, whatever the column type, so a value like "10" for
		// price is passed as text.
		final PreparedStatement statement = connection.prepareStatement(sb.toString());
		int paramNo = 1;
		for (String value : values) {
			statement.setString(paramNo++, value);
		}
		return statement;
	}

	/**
	 * API property names accepted for users, mapped to column names; used as the filter and order
	 * whitelist and to build SET lists.
	 */
	private static final Map<String, String> USERS_FIELD_MAP = new HashMap<>();
	static {
		USERS_FIELD_MAP.put("id", "id");
		USERS_FIELD_MAP.put("name", "name");
		USERS_FIELD_MAP.put("pin", "pin");
		USERS_FIELD_MAP.put("isAdmin", "admin");
		USERS_FIELD_MAP.put("accessRights", "access_rights");
	}

	/**
	 * Article properties; the API name "qty" maps to the quantity column, and the same map drives
	 * filters, ordering and updateArticle.
	 */
	private static final Map<String, String> ARTICLES_FIELD_MAP = new HashMap<>();
	static {
		ARTICLES_FIELD_MAP.put("uuid", "uuid");
		ARTICLES_FIELD_MAP.put("name", "name");
		ARTICLES_FIELD_MAP.put("uom", "uom");
		ARTICLES_FIELD_MAP.put("articleId", "articleId");
		ARTICLES_FIELD_MAP.put("price", "price");
		ARTICLES_FIELD_MAP.put("priceLocked", "priceLocked");
		ARTICLES_FIELD_MAP.put("qty", "quantity");
		ARTICLES_FIELD_MAP.put("taxGroups", "taxGroups");
		ARTICLES_FIELD_MAP.put("gtin", "gtin");
		ARTICLES_FIELD_MAP.put("taxCategory", "tax_category");
		ARTICLES_FIELD_MAP.put("taxReason", "tax_reason");
		ARTICLES_FIELD_MAP.put("categoryUuid", "category_uuid");
		ARTICLES_FIELD_MAP.put("externalId", "external_id");
		ARTICLES_FIELD_MAP.put("status", "status");
	}

	/**
	 * Category properties; parentUuid is searchable here even though updateCategory does not write
	 * it.
	 */
	private static final Map<String, String> CATEGORIES_FIELD_MAP = new HashMap<>();
	static {
		CATEGORIES_FIELD_MAP.put("uuid", "uuid");
		CATEGORIES_FIELD_MAP.put("parentUuid", "parent_uuid");
		CATEGORIES_FIELD_MAP.put("categoryName", "category_name");
		CATEGORIES_FIELD_MAP.put("position", "position");
		CATEGORIES_FIELD_MAP.put("color", "color");
		CATEGORIES_FIELD_MAP.put("externalId", "external_id");
	}

	/**
	 * Client properties used by searchClients and updateClient.
	 */
	private static final Map<String, String> CLIENTS_FIELD_MAP = new HashMap<>();
	static {
		CLIENTS_FIELD_MAP.put("uuid", "uuid");
		CLIENTS_FIELD_MAP.put("clientName", "client_name");
		CLIENTS_FIELD_MAP.put("clientNumber", "client_number");
		CLIENTS_FIELD_MAP.put("street", "street");
		CLIENTS_FIELD_MAP.put("city", "city");
		CLIENTS_FIELD_MAP.put("email", "email");
		CLIENTS_FIELD_MAP.put("phone", "phone");
		CLIENTS_FIELD_MAP.put("identificationNumber", "identification_number");
		CLIENTS_FIELD_MAP.put("cir", "cir");
		CLIENTS_FIELD_MAP.put("externalId", "external_id");
		CLIENTS_FIELD_MAP.put("status", "status");
	}

	/**
	 * Position properties used by searchPositions and updatePosition.
	 */
	private static final Map<String, String> POSITIONS_FIELD_MAP = new HashMap<>();
	static {
		POSITIONS_FIELD_MAP.put("id", "id");
		POSITIONS_FIELD_MAP.put("position", "position");
		POSITIONS_FIELD_MAP.put("name", "name");
		POSITIONS_FIELD_MAP.put("color", "color");
		POSITIONS_FIELD_MAP.put("invoice", "invoice");
	}

	/**
	 * Consulted only by updateArticleShortcut, whose property list never includes id.
	 */
	private static final Map<String, String> ARTICLES_SHORTCUTS_FIELD_MAP = new HashMap<>();
	static {
		ARTICLES_SHORTCUTS_FIELD_MAP.put("id", "uuid");
		ARTICLES_SHORTCUTS_FIELD_MAP.put("articleUuid", "articleId");
		ARTICLES_SHORTCUTS_FIELD_MAP.put("parentId", "parent");
		ARTICLES_SHORTCUTS_FIELD_MAP.put("position", "position");
		ARTICLES_SHORTCUTS_FIELD_MAP.put("name", "name");
		ARTICLES_SHORTCUTS_FIELD_MAP.put("color", "color");
		ARTICLES_SHORTCUTS_FIELD_MAP.put("imageUrl", "imgUrl");
		ARTICLES_SHORTCUTS_FIELD_MAP.put("quantity", "quantity");
	}

}
