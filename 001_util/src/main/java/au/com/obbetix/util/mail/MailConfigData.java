/*
 * Plain holder of four SMTP settings, the port kept as text. ConfigurationManager.get fills it
 * from MailConfigData.xml, or leaves every field null when that file is missing.
 */
package au.com.obbetix.util.mail;

import au.id.loone.util.ConfigData;

/**
 * SMTP settings MailUtil reads through ConfigurationManager.
 */
public class MailConfigData extends ConfigData {
	private String mailHost;
	private String mailPort;
	private String mailUser;
	private String mailPassword;

	public String getMailHost() {
		return mailHost;
	}
	public String getMailPort() {
		return mailPort;
	}
	public String getMailUser() {
		return mailUser;
	}
	public String getMailPassword() {
		return mailPassword;
	}
}
