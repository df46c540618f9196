package au.com.obbetix.util.connection;

import au.com.obbetix.configuration.ConfigurationManager;
import au.com.obbetix.configuration.DataSourceConfiguration;
import au.com.obbetix.exception.UnexpectedException;
import au.com.obbetix.util.FileUtil;

import com.mchange.v2.c3p0.ComboPooledDataSource;

import java.beans.PropertyVetoException;
import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.AnnotationConfiguration;
import org.hibernate.cfg.Configuration;

/**
 * Holds one Hibernate SessionFactory per connection name and one c3p0 pool per MSSQL
 * configuration, reached only through getInstance.
 */
class ConnectionsProvider {
    private static Logger log = Logger.getLogger(ConnectionsProvider.class);

    private static final String MYSQL_URL_FORMAT = "jdbc:mysql://%s";

    /**
     * Singleton Instance.
     */
    private static ConnectionsProvider instance = new ConnectionsProvider();

    /**
     * Map of factories, loaded lazily as required.
     */
    Map<String, SessionFactory> sessionFactories = new HashMap<String, SessionFactory>();
    
    /*
     * We keep active (open) pooled data source 
     * for MSSQL, keyed by Connection Configuration
     */  
    Map<DataSourceConfiguration, ComboPooledDataSource> mssqlDAMap 
        = new HashMap<DataSourceConfiguration, ComboPooledDataSource>();

    static ConnectionsProvider getInstance() {
        return instance;
    }

    /*
     * Private constructor to prevent instantiation from outside
     * this class.
     */
    private ConnectionsProvider() {
        // Nothing to do...
    }

    /**
     * Gets the Current (scoped) Hibernate Session.
     * 
     * @param connectionName the name of the connection to get the session for.
     * @param configFileName the name of the config file to use
     * 
     * @return the current session
     */
    Session getCurrentSession(String connectionName, String configFileName, boolean isAnnotation) {
        // With the thread session context set in the configuration, this returns the session bound
        // to the calling thread.
        return getSessionFactory(connectionName, configFileName, isAnnotation).getCurrentSession();
    }

    /**
     * Gets a JDBC connection. Allows for SQL runners to get a raw JDBC connection
     */
    Connection getConnection(String connectionName) {
        // Returns null for source types other than MSSQL, MYSQL and MSSQL_JTDS, or when the driver
        // class is absent; the caller owns and must close the connection.
        return getSQLConnection(ConfigurationManager.getDataSourceConfiguration(connectionName));
    }

    /**
     * Gets the Session Factory for the specified connection name. The connection must already be
     * defined in the configuration.
     * 
     * @param connectionName the name of the connection
     * @return the appropriate SessionFactory
     */
    SessionFactory getSessionFactory(String connectionName) {
        // Uses hibernate.cfg.xml and a plain Configuration, if this call is the one that builds
        // the factory.
        return getSessionFactory(connectionName, null, false);
    }

    /**
     * Built once per connection name; configFileName and isAnnotation only matter on that first
     * call, and later calls get the cached factory whatever they pass.
     */
    synchronized SessionFactory getSessionFactory(String connectionName, String configFileName, boolean isAnnotation) {
        if (!sessionFactories.containsKey(connectionName)) {
            log.info("Building Hibernate Session Factory for connection '" + connectionName + "'...");

            Configuration configuration = createHibernateConfiguration(connectionName, configFileName, isAnnotation);

            sessionFactories.put(connectionName, configuration.buildSessionFactory());
        }

        return sessionFactories.get(connectionName);
    }

    /**
     * Creates a Hibernate Configuration object.
     * @param configFileName the name of the config file to use, defaults to hibernate.cfg.xml
     * 
     * @param connectionName the name of the connection to create for
     * @return the configuration
     */
    private Configuration createHibernateConfiguration(String connectionName, String configFileName, boolean isAnnotation) {
        DataSourceConfiguration dataSourceConfiguration = ConfigurationManager
                .getDataSourceConfiguration(connectionName);

        String server = dataSourceConfiguration.getServer();
        String database = dataSourceConfiguration.getSource();
        String username = dataSourceConfiguration.getUsername();
        String password = dataSourceConfiguration.getPassword();

        // A null or empty name falls back to hibernate.cfg.xml.
        configFileName = StringUtils.isEmpty(configFileName) ? "hibernate.cfg.xml" : configFileName;
        // The file is loaded first, so every setProperty below overrides an entry of the same name
        // in it.
        Configuration config = isAnnotation?(new AnnotationConfiguration().configure(configFileName)) : (new Configuration().configure(configFileName));
    
        String sourceType = dataSourceConfiguration.getSourceType();

        // Matched case-insensitively; any other type throws, so MSSQL_JTDS is only reachable
        // through getConnection.
        if (StringUtils.equalsIgnoreCase("MSSQL", sourceType)) {
            config.setProperty("hibernate.connection.url", String.format(
                    "jdbc:sqlserver://%s;databaseName=%s;selectMethod=cursor;", server, database));
            config.setProperty("hibernate.connection.driver_class", "com.microsoft.sqlserver.jdbc.SQLServerDriver");
            config.setProperty("hibernate.dialect", "au.com.obbetix.util.connection.IfmSqlServer2005Dialect");
        } else if (StringUtils.equalsIgnoreCase("MYSQL", sourceType)) {
            config.setProperty("hibernate.connection.url", String.format(MYSQL_URL_FORMAT, server));
            config.setProperty("hibernate.connection.driver_class", "com.mysql.jdbc.Driver");
            config.setProperty("hibernate.dialect", "org.hibernate.dialect.MySQL5Dialect");
        } else if (StringUtils.equalsIgnoreCase("sqlite", sourceType)) {
	    // No server means a file named after the connection, e.g. orders gives orders.db, in a
	    // fixed folder under user.home that is created if absent.
	    if( server == null || server.isEmpty() ) {
		    server = System.getProperty("user.home") + File.separatorChar + "Infomedia" + File.separatorChar + connectionName + ".db";
		    // makes sure the Infomedia folder also exists
		    FileUtil.getInstance().ensureDirectoryExists(System.getProperty("user.home") + File.separatorChar + "Infomedia" );
	    } else {
	        // The parent directory is created only when the path contains '/', e.g. data/app.db
	        // ensures data exists.
	        if( server.indexOf("/") != -1 ) {
	            FileUtil.getInstance().ensureDirectoryExists(server.substring(0, server.lastIndexOf("/")));
	        }
	    }
	    log.debug("server:"+server);
            config.setProperty("hibernate.connection.url", String.format("jdbc:sqlite:%s", server));
            config.setProperty("hibernate.connection.driver_class", "org.sqlite.JDBC");
            config.setProperty("hibernate.dialect", "au.com.obbetix.util.connection.SQLiteDialect");
        } else {
            throw new UnexpectedException("SQL store type '" + sourceType + "' is not supported.");
        }
        // Applied for every type, sqlite included.
        config.setProperty("hibernate.connection.username", username);
        config.setProperty("hibernate.connection.password", password);
        config.setProperty("hibernate.connection.provider_class", "org.hibernate.connection.C3P0ConnectionProvider");

        // For C3P0: pool settings are only set when configured
        if ( dataSourceConfiguration.getRetryAttempts() != null ) {
            config.setProperty("hibernate.c3p0.acquireRetryAttempts", ""
                    + dataSourceConfiguration.getRetryAttempts());
        }

        if ( dataSourceConfiguration.getMinConnectionSize() != null ) {
            config.setProperty("hibernate.c3p0.min_size", ""+dataSourceConfiguration.getMinConnectionSize());
        }

        if ( dataSourceConfiguration.getMaxConnectionSize() != null ) {
            config.setProperty("hibernate.c3p0.max_size", ""+dataSourceConfiguration.getMaxConnectionSize());
        }
        
        // additional c3p0 parameters
        config.setProperty("hibernate.c3p0.timeout", "300");
        config.setProperty("hibernate.c3p0.max_statements", "50");
        config.setProperty("hibernate.c3p0.idle_test_period", "3000");
        
        // standard HIBERNATE params, not associated with c3p0
        config.setProperty("hibernate.current_session_context_class", "thread");
        config.setProperty("hibernate.transaction.factory_class",
                "org.hibernate.transaction.JDBCTransactionFactory");

        config.setProperty("hibernate.cache.use_second_level_cache", "false");
        config.setProperty("hibernate.cache.provider_class", "org.hibernate.cache.NoCacheProvider");

        config.setProperty("show_sql", "false");
        config.setProperty("format_sql", "false");
        config.setProperty("hibernate.use_sql_comments", "false");

        config.setProperty("hibernate.connection.useUnicode", "true");
        config.setProperty("hibernate.connection.characterEncoding", "UTF-8");
        config.setProperty("hibernate.connection.charSet", "UTF-8");
                   
        return config;
    }

    /**
     * Gets a SQLConnection for the specified configuration, uses a Pooled DataSource
     * for MSSQL, as opposed to DriverManager used for MySQL and MSSQL_JTDS
     * 
     * @param dataSourceConfiguration the data source configuration.
     * 
     * @return the newly created connection, or null if the source is not supported.
     */
    @SuppressWarnings("deprecation")
	private Connection getSQLConnection(DataSourceConfiguration dataSourceConfiguration) {
        String dbName = dataSourceConfiguration.getSource();
        String source = dataSourceConfiguration.getSourceType();
        
        boolean isMSSQL = StringUtils.equalsIgnoreCase("MSSQL", source);

        String sqlUrlFormat = "";
        String driver = "";
        String url = "";
        String username = "";
        String password = "";
        // Unlike isMSSQL, these calls fail with NullPointerException when the source type is null.
        boolean isMySql = source.equalsIgnoreCase("MYSQL");
        boolean isMSSQLJtds = source.equalsIgnoreCase("MSSQL_JTDS");
        
        if (isMSSQL) {
            sqlUrlFormat = "jdbc:sqlserver://%s;databaseName=" + dbName;
            driver = "com.microsoft.sqlserver.jdbc.SQLServerDriver";
        } else if (isMySql) {
            sqlUrlFormat = MYSQL_URL_FORMAT;
            driver = "com.mysql.jdbc.Driver";
        } else if (isMSSQLJtds) {
            sqlUrlFormat = "jdbc:jtds:sqlserver://%s;databaseName=" + dbName;
            driver = "net.sourceforge.jtds.jdbc.Driver";
        } else {
            log.error("Invalid SQL Source Specified - or this is not a SQL Source");
            return null;
        }

        String serverURL = dataSourceConfiguration.getServer();
        username = dataSourceConfiguration.getUsername();
        password = dataSourceConfiguration.getPassword();
        url = String.format(sqlUrlFormat, serverURL);

        Connection c;
        // Load the jdbc sql driver
        try {
            // Loading the class registers the driver with DriverManager; a missing driver is
            // logged and yields null rather than an exception.
            Class.forName(driver);
            c = null;
        } catch (ClassNotFoundException e) {
            log.error(e, e);
            return null;
        }
        // Connect to the database
        try {
            // MSSQL connections come from a shared pool and are switched to READ_UNCOMMITTED, so
            // reads can see uncommitted rows; other types open a new unpooled connection per call.
            if (isMSSQL) {
                // use the connection pool here
                c = getMSSQLConnection(dataSourceConfiguration, url, driver, username, password);
                // set transaction level to READ_UNCOMMITTED
                c.setTransactionIsolation(Connection.TRANSACTION_READ_UNCOMMITTED);
            } else {
                c = DriverManager.getConnection(url, username, password);
            }
            return c;
        } catch (SQLException e) {
            log.error(e, e);
            throw new ConnectionNotAvailableException(
                    "An error occurred attempting to create SQL connection to: " + url, e);
        }
    }

    /*
     * Gets MSSQL connection using a previously allocated pool data source
     * Returns null if a pool has not been created
     * 
     * Please note, this method is not thread safe, needs to be called from a synchronized method!!
     */
   @SuppressWarnings("unused")
    private Connection getMSSQLConnection(DataSourceConfiguration dataSourceConfiguration) throws SQLException {
        // get pool and return a connection out of it
        ComboPooledDataSource cpds = mssqlDAMap.get(dataSourceConfiguration);
        if ( cpds != null ) {
            return cpds.getConnection();
        }
        return null;
    }
   
    /*
     * Gets MSSQL connection using a previously allocated pool, alternatively
     * we create a new combo pooled data source if not yet created, and we return a
     * connection
     * 
     * Please note, this method is not thread safe, needs to be called from a synchronized method!!
     */
    private Connection getMSSQLConnection(DataSourceConfiguration dataSourceConfiguration,
            String url, String driver, String username, String password) throws SQLException {

        // get pool and return a connection out of it
        ComboPooledDataSource cpds = getActiveMSSQLPooledDataSource(dataSourceConfiguration);
        // A missing pool is made under the object lock, which checks the map again, so racing
        // callers share one pool.
        if ( cpds == null ) {
            // create new pool and keep it active
            cpds = getOrCreateMSSQLConnection(dataSourceConfiguration, url, driver, username, password);
        }
        
        return cpds.getConnection();
    }
    
    /**
     * Null until getConnection has created a pool for this configuration; shares the lock used for
     * creation.
     */
    synchronized ComboPooledDataSource getActiveMSSQLPooledDataSource(
            DataSourceConfiguration dataSourceConfiguration) {
        return mssqlDAMap.get(dataSourceConfiguration);
    }
    
    /*
     * We create a combo pooled data source / hence we do this in a synchronized method
     */
    private synchronized ComboPooledDataSource getOrCreateMSSQLConnection(DataSourceConfiguration dataSourceConfiguration,
            String url, String driver, String username, String password)
            throws SQLException {
        
        // it may have been created already
        ComboPooledDataSource cpds = mssqlDAMap.get(dataSourceConfiguration);

        // Checked again under the lock so two threads never create two pools for one
        // configuration.
        if ( cpds == null ) {
            try {
                cpds = new ComboPooledDataSource();
                cpds.setDriverClass(driver);
                // jdbc settings of the source we are pooling against; pool settings are only set
                // when configured
                if ( dataSourceConfiguration.getMaxConnectionSize() != null ) {
                    cpds.setMaxPoolSize(dataSourceConfiguration.getMaxConnectionSize());
                }
                if ( dataSourceConfiguration.getMinConnectionSize() != null ) {
                    cpds.setMinPoolSize(dataSourceConfiguration.getMinConnectionSize());
                }
                if ( dataSourceConfiguration.getRetryAttempts() != null ) {
                    cpds.setAcquireRetryAttempts(dataSourceConfiguration.getRetryAttempts());
                }
                cpds.setJdbcUrl(url);
                cpds.setUser(username);
                cpds.setPassword(password);
                
                // keep active pool
                synchronized ( mssqlDAMap ) {
                    // keep a reference in order to dispose of properly
                    mssqlDAMap.put(dataSourceConfiguration, cpds);
                }

            } catch (PropertyVetoException e) {
                // PropertyVetoException, as from setDriverClass, is rethrown as SQLException and
                // surfaces as ConnectionNotAvailableException in getSQLConnection.
                throw new SQLException(e);
            }
        }
        return cpds;
    }
}
