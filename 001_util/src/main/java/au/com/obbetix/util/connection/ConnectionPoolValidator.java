/*
 * Reports how full the c3p0 pool of a named data source is, as busy connections divided by maximum
 * pool size.
 */
package au.com.obbetix.util.connection;

import au.com.obbetix.configuration.ConfigurationManager;
import au.com.obbetix.configuration.DataSourceConfiguration;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.sql.SQLException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class ConnectionPoolValidator {
	
	private static Logger log = Logger.getLogger(ConnectionPoolValidator.class);

	private ConnectionPoolValidator() {}

	public static double getPercentageBusyConnections(String name) {

		DataSourceConfiguration dataSourceConfiguration = ConfigurationManager.getDataSourceConfiguration(name);
		
		// Only source types starting with mssql have a pool checked. Any other type, a null pool
		// or an SQLException gives 0.
		if (StringUtils.startsWithIgnoreCase(dataSourceConfiguration.getSourceType(), "mssql")) {

			ComboPooledDataSource pooledDataSource = ConnectionsProvider.getInstance().getActiveMSSQLPooledDataSource(dataSourceConfiguration);
			
			if (pooledDataSource != null) {
				try {
					// With 15 busy out of a maximum of 20 this gives 0.75. The cast avoids integer
					// division, which would give 0.
					return (double)pooledDataSource.getNumBusyConnections() / pooledDataSource.getMaxPoolSize();
				} catch (SQLException e) {
					log.error("error checking connection pool state", e);
				}
			}
		}

		return 0;
	}
}
