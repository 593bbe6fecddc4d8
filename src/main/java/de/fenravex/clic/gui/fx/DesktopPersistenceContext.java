/*
 * Stores application settings as key-value properties in a per-user INI file in the working
 * directory. The file is created empty on first use and read once at construction. Getters read
 * the in-memory copy and fall back to the given default when a key is absent. Updates merge into
 * that copy and rewrite the whole file.
 */
package de.fenravex.clic.gui.fx;

import de.fenravex.clic.gui.PersistenceContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class DesktopPersistenceContext implements PersistenceContext {

	private static final Logger log = Logger.getLogger(DesktopPersistenceContext.class.getName());

	/**
	 * The name comes from the lower-cased result of Util.user(), e.g. "Ann" gives clic_ann.ini.
	 */
	private static final File INI_FILE = new File("clic_"+Util.user().toLowerCase()+".ini");

	private Properties properties = new Properties();

	public DesktopPersistenceContext() {
		// A missing file is created empty so the load below always has something to read; failing
		// to create or read it aborts construction with a RuntimeException.
		if (!INI_FILE.exists())
			try {
				if (!INI_FILE.createNewFile()) {
					throw new IOException("Could not create INI_FILE " + INI_FILE.getName());
				}
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		try (FileInputStream is = new FileInputStream(INI_FILE)) {
			properties.load(is);
			log.info("Loaded application properties from " + INI_FILE.getCanonicalPath());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public String getString(String key, String defaultValue) {
		String value = properties.getProperty(key);
		return value == null ? defaultValue : value;
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		String value = properties.getProperty(key);
		// Any stored text other than "true", in any letter case, yields false.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	@Override
	public int getInt(String key, int defaultValue) {
		String value = properties.getProperty(key);
		// A stored value that is not an integer makes parseInt throw NumberFormatException instead
		// of returning the default.
		return value == null ? defaultValue : Integer.parseInt(value);
	}

	@Override
	public Properties getProperties(String prefix) {
		Properties props = new Properties();
		// Filtering a copy leaves the stored properties untouched, and the kept keys retain their
		// full prefixed names.
		props.putAll(properties);
		props.keySet().removeIf(e -> !e.toString().startsWith(prefix));
		return props;
	}

	@Override
	public synchronized boolean updateProperties(Properties props) {
		// Null values are stored as empty strings, and the in-memory copy stays updated even if
		// the write below fails.
		props.forEach((k,v) -> properties.put(k, v == null ? "" : v.toString()));
		try (FileOutputStream os = new FileOutputStream(INI_FILE)) {
			properties.store(os, null);
			return true;
		} catch (IOException e) {
			log.log(Level.SEVERE, "Could not update properties", e);
			return false;
		}
	}

	@Override
	public synchronized <T> boolean updateProperty(String key, T value) {
		Properties props = new Properties();
		// Calling the synchronized updateProperties while holding the same monitor is allowed
		// because Java locks are reentrant.
		props.put(key, value == null ? "" : value.toString());
		return updateProperties(props);
	}
}
