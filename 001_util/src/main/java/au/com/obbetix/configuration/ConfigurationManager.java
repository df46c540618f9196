package au.com.obbetix.configuration;

import au.com.obbetix.util.xstream.XStreamHelper;
import au.id.loone.util.ConfigData;

import com.thoughtworks.xstream.XStream;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads settings from XML files in the folder named by the system property configuration.dir
 * (default "config"): {@code <simple class name>.xml} for a settings class and
 * {@code <connection name>.xml} for a data source. Each is read once and the same object is
 * returned from then on; a missing file gives a new default object.
 */
public class ConfigurationManager {

	private static final Map<String, Object> loaded = new HashMap<String, Object>();

	private ConfigurationManager() {}

	public static <T extends ConfigData> T get(Class<T> configClass) {
		return configClass.cast(load(configClass.getSimpleName(), configClass));
	}

	public static DataSourceConfiguration getDataSourceConfiguration(String name) {
		return (DataSourceConfiguration) load(name, DataSourceConfiguration.class);
	}

	private static synchronized Object load(String name, Class<?> type) {
		String key = type.getName() + ":" + name;
		Object result = loaded.get(key);
		if (result == null) {
			File file = new File(System.getProperty("configuration.dir", "config"), name + ".xml");
			try {
				if (file.isFile()) {
					XStream xstream = XStreamHelper.getNewXStream();
					xstream.allowTypesByWildcard(new String[] { "au.com.obbetix.**" });
					xstream.alias(type.getSimpleName(), type);
					result = xstream.fromXML(file);
				} else {
					result = type.getDeclaredConstructor().newInstance();
				}
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException("Cannot create settings " + type.getName(), e);
			}
			loaded.put(key, result);
		}
		return result;
	}
}
