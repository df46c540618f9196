/*
 * Hands out Hibernate sessions and session factories for one named connection. It passes the name,
 * configuration file and annotation flag to the shared ConnectionsProvider.
 */
package au.com.obbetix.util.connection;

import org.hibernate.Session;
import org.hibernate.SessionFactory;

public abstract class AbstractHibernateConnectionProvider extends AbstractConnectionProvider {

	String configurationFileName;
	boolean isAnnotation; 

	/**
	 * Leaves configurationFileName null and isAnnotation false.
	 */
	protected AbstractHibernateConnectionProvider(String connectionName) {
		super(connectionName);
	}

	protected AbstractHibernateConnectionProvider(String connectionName, String configurationFileName, boolean isAnnotation) {
		super(connectionName);
		this.configurationFileName = configurationFileName;
		this.isAnnotation = isAnnotation;
	}

	public Session getCurrentSession() {
		return ConnectionsProvider.getInstance().getCurrentSession(connectionName, configurationFileName, isAnnotation);
	}

	public SessionFactory getSessionFactory() {
		return ConnectionsProvider.getInstance().getSessionFactory(connectionName, configurationFileName, isAnnotation);
	}
	
}
