package net.sourceforge.jtds.jdbc;

import com.microsoft.sqlserver.jdbc.SQLServerDriver;

import java.sql.DriverManager;
import java.sql.SQLException;

/**
 * Stand-in for the jTDS SQL Server driver, which can't be had here: it accepts
 * jdbc:jtds:sqlserver: URLs and hands on to H2 as the SQL Server stand-in does.
 */
public class Driver extends SQLServerDriver {

	static {
		try {
			DriverManager.registerDriver(new Driver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	protected String getUrlPrefix() {
		return "jdbc:jtds:sqlserver:";
	}
}
