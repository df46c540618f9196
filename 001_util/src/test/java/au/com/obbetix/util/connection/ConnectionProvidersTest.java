/*
 * Integration tests for the SQL and Hibernate connection providers and the connection validators.
 * Each test first writes a named data source settings file into the directory given by the
 * configuration.dir system property. It then builds a provider or calls a validator with that
 * name, so the file must exist before the name is used. The SQL cases need database servers
 * reachable under the host names in the settings. The Solr checks run against a local HTTP server
 * or against sockets the test opens itself.
 */
package au.com.obbetix.util.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import au.com.obbetix.configuration.ConfigurationManager;
import au.com.obbetix.exception.UnexpectedException;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.engine.SessionFactoryImplementor;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConnectionProvidersTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	static class SqlProvider extends AbstractSQLConnectionProvider {
		SqlProvider(String name) {
			super(name);
		}
	}

	static class HibernateProvider extends AbstractHibernateConnectionProvider {
		HibernateProvider(String name) {
			super(name);
		}

		HibernateProvider(String name, String file, boolean isAnnotation) {
			super(name, file, isAnnotation);
		}
	}

	/** Writes the data source settings file read by ConfigurationManager. */
	static void source(String name, String type, String source, String server, String user, String password,
			String extra) throws Exception {
		// Values go into the XML without escaping, so they must not contain markup characters;
		// extra is spliced in raw, which is how pool sizes and solrURL elements are added.
		File dir = new File(System.getProperty("configuration.dir"));
		dir.mkdirs();
		Files.write(new File(dir, name + ".xml").toPath(), ("<DataSourceConfiguration><sourceType>" + type
				+ "</sourceType><source>" + source + "</source><server>" + server + "</server><username>" + user
				+ "</username><password>" + password + "</password>" + extra + "</DataSourceConfiguration>")
				.getBytes("UTF-8"));
	}

	/**
	 * One retry and a pool of one to four connections; the upper bound of 4 sets the busy ratio
	 * tested below.
	 */
	static final String POOL = "<retryAttempts>1</retryAttempts><minConnectionSize>1</minConnectionSize>"
			+ "<maxConnectionSize>4</maxConnectionSize>";

	@Test
	public void mssqlConnectionsArePooledAndReadUncommitted() throws Exception {
		// The mssql source type is served through a c3p0 pool, and its connections come back at
		// READ UNCOMMITTED isolation.
		source("pooledSql", "mssql", "pooled", "sqlhost", "sa", "", POOL);
		SqlProvider provider = new SqlProvider("pooledSql");

		try (Connection connection = provider.getConnection(); Statement statement = connection.createStatement()) {
			assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, connection.getTransactionIsolation());
			statement.execute("create table part (id int primary key, name varchar(20))");
			statement.execute("insert into part values (1, 'bolt')");
			// One connection is borrowed out of a maximum of four, so the busy share is 1 / 4 =
			// 0.25.
			assertEquals(0.25, ConnectionPoolValidator.getPercentageBusyConnections("pooledSql"), 0.0001);
		}
		// The first connection went back to the pool when its try block closed it; this one reads
		// the row written through it, since both use the same database.
		try (Connection connection = provider.getConnection();
				ResultSet rs = connection.createStatement().executeQuery("select name from part where id = 1")) {
			assertTrue(rs.next());
			assertEquals("bolt", rs.getString(1));
		}
		assertEquals(ConnectionState.AVAILABLE, ConnectionValidator.validateConnection("pooledSql"));
		// The provider hands out the same settings object that ConfigurationManager returns for
		// the name.
		assertSame(ConfigurationManager.getDataSourceConfiguration("pooledSql"), provider.getDataSourceConfiguration());

		// without sizes or retries the pool keeps c3p0's own
		source("unsizedSql", "mssql", "unsized", "sqlhost", "sa", "", "");
		try (Connection connection = new SqlProvider("unsizedSql").getConnection()) {
			assertEquals(Connection.TRANSACTION_READ_UNCOMMITTED, connection.getTransactionIsolation());
		}
	}

	@Test
	public void mysqlAndJtdsConnectDirectly() throws Exception {
		source("mariaDb", "mysql", "test", "127.0.0.1:3306/test", "root", "", "");
		try (Connection connection = new SqlProvider("mariaDb").getConnection();
				ResultSet rs = connection.createStatement().executeQuery("select 1 + 1")) {
			assertTrue(rs.next());
			assertEquals(2, rs.getInt(1));
		}
		assertEquals(ConnectionState.AVAILABLE, ConnectionValidator.validateConnection("mariaDb"));
		// A connection made directly, without a pool, reports a busy share of zero.
		assertEquals(0, ConnectionPoolValidator.getPercentageBusyConnections("mariaDb"), 0);

		source("jtdsSql", "mssql_jtds", "jtds", "sqlhost", "sa", "", "");
		try (Connection connection = new SqlProvider("jtdsSql").getConnection();
				ResultSet rs = connection.createStatement().executeQuery("select 3")) {
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
		}
	}

	@Test
	public void unservedTypeAndWrongPassword() throws Exception {
		source("sqliteForJdbc", "sqlite", "db", "", "", "", "");
		// The plain SQL provider returns null rather than throwing for a sqlite source.
		assertNull(new SqlProvider("sqliteForJdbc").getConnection());

		source("wrongPassword", "mysql", "test", "127.0.0.1:3306/test", "root", "not-the-password", "");
		try {
			// A refused login surfaces as ConnectionNotAvailableException, and the validator then
			// reports UNAVAILABLE for the same source.
			new SqlProvider("wrongPassword").getConnection();
			fail("connected with a wrong password");
		} catch (ConnectionNotAvailableException expected) {
		}
		assertEquals(ConnectionState.UNAVAILABLE, ConnectionValidator.validateConnection("wrongPassword"));
	}

	/** Runs native SQL in a transaction of the provider's current session. */
	static Object scalar(AbstractHibernateConnectionProvider provider, String create, String query) {
		// The commit sits in finally so the transaction is ended whether the query returns or
		// throws.
		Session session = provider.getCurrentSession();
		session.beginTransaction();
		try {
			if (create != null) {
				session.createSQLQuery(create).executeUpdate();
			}
			return session.createSQLQuery(query).uniqueResult();
		} finally {
			session.getTransaction().commit();
		}
	}

	@Test
	public void hibernateSessionsForSqliteMysqlAndMssql() throws Exception {
		// The nested folder does not exist yet, so the later isFile check shows the provider
		// creates parent directories for the database file.
		String dbFile = new File(temp.getRoot(), "nested/parts.db").getPath();
		source("sqliteFile", "sqlite", "parts", dbFile, "", "", "");
		HibernateProvider sqlite = new HibernateProvider("sqliteFile");
		Session session = sqlite.getCurrentSession();
		session.beginTransaction();
		session.createSQLQuery("create table part (id integer primary key, name text)").executeUpdate();
		session.createSQLQuery("insert into part (name) values ('a'), ('b'), ('c'), ('d')").executeUpdate();
		// the dialect's limit/offset
		List<?> page = session.createSQLQuery("select name from part order by id").setFirstResult(1)
				.setMaxResults(2).list();
		session.getTransaction().commit();
		// With four rows at ids 1 to 4, skipping one and taking two gives b and c.
		assertEquals(java.util.Arrays.asList("b", "c"), page);
		assertTrue(new File(dbFile).isFile());

		source("mariaDbSession", "mysql", "test", "127.0.0.1:3306/test", "root", "", "");
		assertEquals(5, ((Number) scalar(new HibernateProvider("mariaDbSession"), null, "select 2 + 3")).intValue());

		source("mssqlSession", "mssql", "sessions", "sqlhost", "sa", "", "");
		// This provider is built with no configuration file and annotation mapping, yet it shares
		// its session factory with a provider made from the name alone, so factories are shared
		// per source name here.
		HibernateProvider mssql = new HibernateProvider("mssqlSession", null, true);
		assertEquals("x", scalar(mssql, "create table note (body varchar(5))", "select 'x'"));
		assertSame(mssql.getSessionFactory(), new HibernateProvider("mssqlSession").getSessionFactory());
	}

	@Test
	public void sqliteWithoutServerUsesInfomediaFolderUnderUserHome() throws Exception {
		String home = System.getProperty("user.home");
		// With no server path, a sqlite source puts its database file, named after the source, in
		// a fixed folder under user.home. Home is therefore pointed at the temporary folder here
		// and restored in finally for later tests.
		System.setProperty("user.home", temp.getRoot().getPath());
		try {
			source("homeDb", "sqlite", "home", "", "", "", "");
			assertEquals(7, ((Number) scalar(new HibernateProvider("homeDb"), null, "select 7")).intValue());
			assertTrue(new File(temp.getRoot(), "Infomedia/homeDb.db").isFile());
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void namedConfigurationFileAndUnsupportedType() throws Exception {
		source("batchedDb", "sqlite", "batched", new File(temp.getRoot(), "batched.db").getPath(), "", "", "");
		SessionFactory factory = new HibernateProvider("batchedDb", "batched.cfg.xml", false).getSessionFactory();
		// The expected batch size of 7 is read from the named configuration file rather than taken
		// from the defaults.
		assertEquals(7, ((SessionFactoryImplementor) factory).getSettings().getJdbcBatchSize());

		source("solrForHibernate", "solr", "core", "", "", "", "");
		try {
			// Hibernate cannot serve a solr source, so building the factory throws
			// UnexpectedException.
			new HibernateProvider("solrForHibernate").getSessionFactory();
			fail("built a session factory for solr");
		} catch (UnexpectedException expected) {
		}
	}

	@Test
	public void solrIsAvailableOnlyOnStatus200() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// Paths ending in ok get 200 and all others get 503; the -1 length sends no body.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("ok") ? 200 : 503, -1);
			exchange.close();
		});
		server.start();
		int closedPort;
		// The port is bound and closed at once, so nothing listens there and a connection to it is
		// refused.
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			closedPort = socket.getLocalPort();
		}
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			source("solrUp", "solr", "core", "", "", "", "<solrURL>" + base + "/ok</solrURL>");
			source("solrFailing", "solr", "core", "", "", "", "<solrURL>" + base + "/down</solrURL>");
			source("solrClosed", "solr", "core", "", "", "", "<solrURL>http://127.0.0.1:" + closedPort + "/</solrURL>");
			source("otherType", "oracle", "core", "", "", "", "");
			// Only a 200 answer counts as AVAILABLE; a 503 or a refused connection gives
			// UNAVAILABLE, and a type the validator does not check gives UNKNOWN.
			assertEquals(ConnectionState.AVAILABLE, ConnectionValidator.validateConnection("solrUp"));
			assertEquals(ConnectionState.UNAVAILABLE, ConnectionValidator.validateConnection("solrFailing"));
			assertEquals(ConnectionState.UNAVAILABLE, ConnectionValidator.validateConnection("solrClosed"));
			assertEquals(ConnectionState.UNKNOWN, ConnectionValidator.validateConnection("otherType"));
			// the check leaves redirects on for every other connection
			assertTrue(HttpURLConnection.getFollowRedirects());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void solrThatNeverAnswersIsUnavailable() throws Exception {
		// the backlog accepts the connection, and nothing ever reads the request
		try (ServerSocket silent = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
			source("solrSilent", "solr", "core", "", "", "", "<solrURL>http://127.0.0.1:" + silent.getLocalPort()
					+ "/</solrURL>");
			// The check runs on a daemon thread with a 30-second cap, so a hang fails the test
			// instead of stalling the run, and the thread cannot keep the JVM alive.
			FutureTask<ConnectionState> check = new FutureTask<ConnectionState>(
					() -> ConnectionValidator.validateConnection("solrSilent"));
			Thread thread = new Thread(check);
			thread.setDaemon(true);
			thread.start();
			assertEquals(ConnectionState.UNAVAILABLE, check.get(30, TimeUnit.SECONDS));
		}
	}
}
