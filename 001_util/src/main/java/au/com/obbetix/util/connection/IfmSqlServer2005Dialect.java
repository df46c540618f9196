package au.com.obbetix.util.connection;

import org.hibernate.dialect.SQLServer2005Dialect;

/**
 * The SQL Server dialect ConnectionsProvider names for mssql sources.
 */
public class IfmSqlServer2005Dialect extends SQLServer2005Dialect {
}
