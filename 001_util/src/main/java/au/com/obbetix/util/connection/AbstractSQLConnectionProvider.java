/*
 * Gets JDBC connections for its named connection from the shared ConnectionsProvider singleton.
 */
package au.com.obbetix.util.connection;

import java.sql.Connection;

public abstract class AbstractSQLConnectionProvider extends AbstractConnectionProvider {

	protected AbstractSQLConnectionProvider(String connectionName) {
		super(connectionName);
	}

	public Connection getConnection() {
		return ConnectionsProvider.getInstance().getConnection(connectionName);
	}
}
