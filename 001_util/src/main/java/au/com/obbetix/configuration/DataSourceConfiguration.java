/*
 * Holds the settings of one named data source as values that can only be read.
 * ConfigurationManager fills them by reading the matching XML file with XStream, or returns an
 * object whose fields are all null when no file exists.
 */
package au.com.obbetix.configuration;

/**
 * Settings of one named data source. The Integer settings are null when not set.
 */
public class DataSourceConfiguration {
	/**
	 * Element names in the XML file must match these field names, as the test's file shows with
	 * sourceType, server and maxConnectionSize.
	 */
	private String sourceType;
	private String source;
	private String server;
	private String username;
	private String password;
	private String solrURL;
	private Integer retryAttempts;
	private Integer minConnectionSize;
	private Integer maxConnectionSize;

	public String getSourceType() {
		return sourceType;
	}
	public String getSource() {
		return source;
	}
	public String getServer() {
		return server;
	}
	public String getUsername() {
		return username;
	}
	public String getPassword() {
		return password;
	}
	public String getSolrURL() {
		return solrURL;
	}
	public Integer getRetryAttempts() {
		return retryAttempts;
	}
	public Integer getMinConnectionSize() {
		return minConnectionSize;
	}
	public Integer getMaxConnectionSize() {
		return maxConnectionSize;
	}
}
