/*
 * Holds a connection name and looks up that name's data source settings from ConfigurationManager
 * on each call.
 */
package au.com.obbetix.util.connection;

import au.com.obbetix.configuration.ConfigurationManager;
import au.com.obbetix.configuration.DataSourceConfiguration;

public class AbstractConnectionProvider {

	protected String connectionName;

	protected AbstractConnectionProvider(String connectionName) {
		this.connectionName = connectionName;
	}

	public DataSourceConfiguration getDataSourceConfiguration() {
		return ConfigurationManager.getDataSourceConfiguration(connectionName);
	}

	public String getConnectionName() {
		return connectionName;
	}

}
