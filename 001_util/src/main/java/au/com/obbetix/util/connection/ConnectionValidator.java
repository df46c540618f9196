/*
 * Checks whether a named data source can be reached. SQL sources are probed by opening and closing
 * a JDBC connection, and Solr sources by an HTTP request to the configured URL. validateConnection
 * picks the check from the configured source type. Any exception from a check is logged and turned
 * into UNAVAILABLE.
 */
package au.com.obbetix.util.connection;

import au.com.obbetix.configuration.ConfigurationManager;
import au.com.obbetix.configuration.DataSourceConfiguration;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class ConnectionValidator {
	
	private static Logger log = Logger.getLogger(ConnectionValidator.class);
	private static final String ERROR_MSG = "An error has occurred during validation of %s connection '%s'";
	private static final String MSSQL = "mssql";
	private static final String MYSQL = "mysql";
	private static final String SOLR = "solr";

	private ConnectionValidator() {}

	public static ConnectionState validateConnection(String name) {
	
		// Stays UNKNOWN when the source type matches none of mssql, mysql or solr.
		ConnectionState connectionState = ConnectionState.UNKNOWN;
		DataSourceConfiguration dataSourceConfiguration = ConfigurationManager.getDataSourceConfiguration(name);
		
		String sourceType = dataSourceConfiguration.getSourceType();
		
		try {
			// The type must equal one of the names, ignoring case; a prefix match is not enough.
			if (MSSQL.equalsIgnoreCase(sourceType) || MYSQL.equalsIgnoreCase(sourceType)){
				connectionState = validateSqlConnection(name);
			} else if (SOLR.equalsIgnoreCase(sourceType)) {
				connectionState = validateSolrConnection(name);
			}
		} catch (Exception e) {
			log.error(String.format(ERROR_MSG, dataSourceConfiguration.getSource(), name), e);
			connectionState = ConnectionState.UNAVAILABLE;
		}
		
		return connectionState;
	}
	
	private static ConnectionState validateSqlConnection(String name) throws SQLException {
		
		ConnectionState connectionState;
		Connection connection = ConnectionsProvider.getInstance().getConnection(name);
		
		// A null connection counts as unavailable. A non-null one is closed at once, since it
		// serves only as a probe.
		if (connection != null) {
			connectionState =  ConnectionState.AVAILABLE;
			connection.close();
		} else {
			connectionState =  ConnectionState.UNAVAILABLE;
		}
		
		return connectionState;
	}
	
	private static ConnectionState validateSolrConnection(String name) throws IOException {
		
			URL url = new URL(ConfigurationManager.getDataSourceConfiguration(name).getSolrURL());
			HttpURLConnection connection = (HttpURLConnection) url.openConnection();
			// Redirects are off for this connection only, so a redirect shows up here as a 3xx code.
			connection.setInstanceFollowRedirects(false);
			// Connect and read timeouts of 10 seconds each.
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			
			// This call sends the request, and only a 200 response counts as AVAILABLE. Redirects,
			// 404 and 500 give UNAVAILABLE. Timeouts and failed connects throw IOException, which
			// validateConnection catches.
			int responseCode = connection.getResponseCode();
			
			ConnectionState connectionState = responseCode == HttpURLConnection.HTTP_OK ? 
							ConnectionState.AVAILABLE 
							: ConnectionState.UNAVAILABLE;
			
			connection.disconnect();
			return connectionState;
	}
}
