package au.id.loone.util;

/**
 * Stand-in for the outside settings base class, which can't be had: the settings classes
 * (MailConfigData, OfflineFileReaderConfigData) extend it. Nothing calls a member of it.
 */
public class ConfigData {
}
