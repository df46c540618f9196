package com.microsoft.sqlserver.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * Stand-in for the SQL Server JDBC driver, which can't be had here: it accepts jdbc:sqlserver:
 * URLs and hands on to an in-memory H2 database named after the URL's databaseName, in SQL
 * Server mode, kept open while the process lives.
 */
public class SQLServerDriver implements Driver {

	static {
		try {
			DriverManager.registerDriver(new SQLServerDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	protected String getUrlPrefix() {
		return "jdbc:sqlserver:";
	}

	@Override
	public boolean acceptsURL(String url) {
		return url != null && url.startsWith(getUrlPrefix());
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		if (!acceptsURL(url)) {
			return null;
		}
		String databaseName = "master";
		for (String part : url.split(";")) {
			if (part.toLowerCase().startsWith("databasename=")) {
				databaseName = part.substring("databaseName=".length());
			}
		}
		Properties credentials = new Properties();
		for (String key : new String[] { "user", "password" }) {
			if (info != null && info.getProperty(key) != null) {
				credentials.setProperty(key, info.getProperty(key));
			}
		}
		return DriverManager.getConnection("jdbc:h2:mem:" + databaseName + ";MODE=MSSQLServer;DB_CLOSE_DELAY=-1",
				credentials);
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
