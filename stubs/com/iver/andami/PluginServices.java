/* Stand-in for the solveLin host's (andami) plug-in services (not served by any registry): only the members the plug-in calls. */
package com.iver.andami;

import com.iver.andami.plugins.IExtension;
import com.iver.andami.ui.mdiFrame.MainFrame;
import com.iver.andami.ui.mdiManager.MDIManager;
import com.iver.utiles.XMLEntity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.w3c.dom.Element;

/**
 * What the host offers its plug-in: texts, the window manager, the main window, the extensions,
 * the plug-in directory, the persistent settings and the logger. The host runs one plug-in, so
 * every object gets the same services.
 */
public class PluginServices {
	private static final Logger logger;
	private static final MDIManager mdiManager = new MDIManager();
	private static final Map<Class<?>, IExtension> extensions = new LinkedHashMap<Class<?>, IExtension>();
	private static final PluginServices instance = new PluginServices();
	private static MainFrame mainFrame;
	private static ResourceBundle texts;

	static {
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
		logger = Logger.getLogger("org.solvelin.gps");
		try {
			texts = ResourceBundle.getBundle("text");
		} catch (MissingResourceException e) {
			texts = null;
		}
	}

	private File pluginDirectory;
	private PluginClassLoader classLoader;
	private XMLEntity persistentXML;
	private File persistentFile;
	private String pluginName;

	private PluginServices() {
	}

	/** The translation of key (from text.properties on the class path), or key itself. */
	public static String getText(Object caller, String key) {
		if (texts != null && key != null && texts.containsKey(key)) {
			return texts.getString(key);
		}
		return key;
	}

	public static MDIManager getMDIManager() {
		return mdiManager;
	}

	/** The main window, or null when the host runs without one. */
	public static MainFrame getMainFrame() {
		return mainFrame;
	}

	static void setMainFrame(MainFrame frame) {
		mainFrame = frame;
	}

	public static Logger getLogger() {
		return logger;
	}

	/** The extension of that class the host created, or null. */
	public static synchronized IExtension getExtension(Class<?> c) {
		return extensions.get(c);
	}

	static synchronized void addExtension(IExtension e) {
		extensions.put(e.getClass(), e);
	}

	/** The services of the plug-in the object belongs to. */
	public static PluginServices getPluginServices(Object caller) {
		return instance;
	}

	/** The folder holding the plug-in descriptor config.xml on the class path (else the working folder). */
	public synchronized File getPluginDirectory() {
		if (pluginDirectory == null) {
			URL url = PluginServices.class.getClassLoader().getResource("config.xml");
			try {
				pluginDirectory = url != null && "file".equals(url.getProtocol())
						? new File(url.toURI()).getParentFile() : new File(System.getProperty("user.dir"));
			} catch (URISyntaxException e) {
				pluginDirectory = new File(url.getPath()).getParentFile();
			}
		}
		return pluginDirectory;
	}

	public synchronized PluginClassLoader getClassLoader() {
		if (classLoader == null) {
			classLoader = new PluginClassLoader(getPluginDirectory().getAbsolutePath());
		}
		return classLoader;
	}

	/**
	 * The plug-in's settings, kept in <code>&lt;plug-in name&gt;.xml</code> of the folder named by
	 * the system property solvelin.home (default ~/.solvelin) and saved on each change.
	 */
	public synchronized XMLEntity getPersistentXML() {
		if (pluginName == null) {
			Element config = readConfig();
			pluginName = config != null && config.hasAttribute("name") ? config.getAttribute("name") : "plugin";
		}
		String home = System.getProperty("solvelin.home", System.getProperty("user.home") + File.separator + ".solvelin");
		final File file = new File(home, pluginName + ".xml");
		if (persistentXML == null || !file.equals(persistentFile)) {
			persistentFile = file;
			persistentXML = new XMLEntity() {
				{
					if (file.exists()) {
						try (InputStream in = new FileInputStream(file)) {
							properties.loadFromXML(in);
						} catch (IOException e) {
							logger.warn("Unable to read the settings " + file, e);
						}
					}
				}

				public synchronized void putProperty(String key, Object value) {
					super.putProperty(key, value);
					file.getParentFile().mkdirs();
					try (OutputStream out = new FileOutputStream(file)) {
						properties.storeToXML(out, "solveLin plug-in settings");
					} catch (IOException e) {
						logger.warn("Unable to save the settings " + file, e);
					}
				}
			};
		}
		return persistentXML;
	}

	/** The root element of the plug-in descriptor config.xml, or null when there is none. */
	static Element readConfig() {
		File f = new File(instance.getPluginDirectory(), "config.xml");
		if (!f.exists()) {
			return null;
		}
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
		} catch (Exception e) {
			logger.error("Unable to read " + f, e);
			return null;
		}
	}
}
