/*
 * Tells Hibernate how to write SQL for SQLite. The constructor maps each JDBC type onto one of
 * SQLite's column types, identity columns are plain integer keys read back with
 * last_insert_rowid(), and paging appends limit and offset to the query.
 */
package au.com.obbetix.util.connection;

import java.sql.Types;

import org.hibernate.dialect.Dialect;

/**
 * Hibernate dialect for SQLite, which ConnectionsProvider names for sqlite sources. SQLite stores
 * integers, reals, text and blobs.
 */
public class SQLiteDialect extends Dialect {

	/**
	 * Several JDBC types share one SQLite type, so only the broader type is kept; dates and times
	 * are stored as text.
	 */
	public SQLiteDialect() {
		registerColumnType(Types.BIT, "integer");
		registerColumnType(Types.BOOLEAN, "integer");
		registerColumnType(Types.TINYINT, "integer");
		registerColumnType(Types.SMALLINT, "integer");
		registerColumnType(Types.INTEGER, "integer");
		registerColumnType(Types.BIGINT, "integer");
		registerColumnType(Types.FLOAT, "real");
		registerColumnType(Types.REAL, "real");
		registerColumnType(Types.DOUBLE, "real");
		registerColumnType(Types.NUMERIC, "numeric");
		registerColumnType(Types.DECIMAL, "numeric");
		registerColumnType(Types.CHAR, "text");
		registerColumnType(Types.VARCHAR, "text");
		registerColumnType(Types.LONGVARCHAR, "text");
		registerColumnType(Types.CLOB, "text");
		registerColumnType(Types.DATE, "text");
		registerColumnType(Types.TIME, "text");
		registerColumnType(Types.TIMESTAMP, "text");
		registerColumnType(Types.BINARY, "blob");
		registerColumnType(Types.VARBINARY, "blob");
		registerColumnType(Types.LONGVARBINARY, "blob");
		registerColumnType(Types.BLOB, "blob");
	}

	@Override
	public boolean supportsIdentityColumns() {
		return true;
	}

	@Override
	public boolean hasDataTypeInIdentityColumn() {
		// False because getIdentityColumnString already supplies the type word integer, so no
		// separate data type is written before it.
		return false;
	}

	@Override
	public String getIdentityColumnString() {
		return "integer";
	}

	@Override
	public String getIdentitySelectString() {
		return "select last_insert_rowid()";
	}

	@Override
	public boolean supportsLimit() {
		return true;
	}

	@Override
	public boolean bindLimitParametersInReverseOrder() {
		// The placeholders appear as limit then offset, as getLimitString writes them, so the
		// limit value is bound first.
		return true;
	}

	@Override
	protected String getLimitString(String query, boolean hasOffset) {
		return query + (hasOffset ? " limit ? offset ?" : " limit ?");
	}
}
