/* Stand-in for the solveLin host's start (andami launcher, not served by any registry): opens the main window and runs the plug-in. */
package com.iver.andami;

import com.iver.andami.messages.NotificationManager;
import com.iver.andami.plugins.IExtension;
import com.iver.andami.ui.mdiFrame.MainFrame;
import com.iver.cit.solvelin.AddLayer;
import com.iver.cit.solvelin.ProjectExtension;
import com.iver.cit.solvelin.fmap.MapContext;
import com.iver.cit.solvelin.fmap.crs.CRSFactory;
import com.iver.cit.solvelin.fmap.layers.FLayer;
import com.iver.cit.solvelin.fmap.layers.LayerFactory;
import com.iver.cit.solvelin.project.documents.view.ProjectView;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.MenuEvent;
import javax.swing.event.MenuListener;

import org.cresques.cts.IProjection;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The program's start. Opens the main window, creates and initializes the extensions that the
 * plug-in descriptor config.xml names (menu entries for their action commands), adds the host's
 * "Layer > Add layer" entry, opens one view (CRS from the system property solvelin.viewCRS, default
 * EPSG:23030) and loads the .shp files named on the command line into it (the last one active).
 */
public class Launcher {
	public static void main(final String[] args) throws Exception {
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				start(args);
			}
		});
	}

	private static void start(String[] args) {
		MainWindow win = new MainWindow();
		PluginServices.setMainFrame(win);
		ProjectExtension project = new ProjectExtension();
		AddLayer addLayer = new AddLayer();
		for (IExtension e : new IExtension[] { project, addLayer }) {
			e.initialize();
			PluginServices.addExtension(e);
		}
		win.addEntry("Layer", "Add layer", addLayer, "ADD_LAYER");

		Element config = PluginServices.readConfig();
		NodeList exts = config == null ? null : config.getElementsByTagName("extension");
		for (int i = 0; exts != null && i < exts.getLength(); i++) {
			Element ext = (Element) exts.item(i);
			try {
				IExtension e = (IExtension) Class.forName(ext.getAttribute("class")).getDeclaredConstructor().newInstance();
				e.initialize();
				PluginServices.addExtension(e);
				NodeList actions = ext.getElementsByTagName("action");
				for (int j = 0; j < actions.getLength(); j++) {
					Element a = (Element) actions.item(j);
					win.addEntry(a.getAttribute("menu"), PluginServices.getText(e, a.getAttribute("text")), e,
							a.getAttribute("command"));
				}
			} catch (Exception | LinkageError ex) {
				NotificationManager.addError("Unable to start the extension " + ext.getAttribute("class"), ex);
			}
		}
		win.setVisible(true);

		IProjection crs = CRSFactory.getCRS(System.getProperty("solvelin.viewCRS", "EPSG:23030"));
		MapContext map = new MapContext(crs);
		ProjectView view = new ProjectView("View 1", map);
		project.getProject().addDocument(view);
		PluginServices.getMDIManager().addWindow(view.createWindow());
		for (String arg : args) {
			File f = new File(arg);
			if (f.getName().toLowerCase().endsWith(".shp")) {
				try {
					FLayer layer = LayerFactory.createLayer(f.getName(), "solveLin shp driver", f, crs);
					map.getLayers().addLayer(layer);
					map.getLayers().setAllActives(false);
					layer.setActive(true);
				} catch (Exception ex) {
					NotificationManager.showMessageError("Unable to open " + f, ex);
				}
			}
		}
	}

	/** The main window: a desktop for the windows, and the menus of the extensions' actions. */
	private static class MainWindow extends JFrame implements MainFrame, MenuListener {
		private static final long serialVersionUID = 1L;
		private final JDesktopPane desktop = new JDesktopPane();
		private final Map<JMenuItem, IExtension> owners = new LinkedHashMap<JMenuItem, IExtension>();

		MainWindow() {
			super("solveLin");
			setJMenuBar(new JMenuBar());
			setContentPane(desktop);
			setSize(1024, 768);
			setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		}

		public JDesktopPane getDesktop() {
			return desktop;
		}

		/** Adds an entry running the extension's action command to the named menu. */
		void addEntry(String menuName, String text, final IExtension ext, final String command) {
			JMenuBar bar = getJMenuBar();
			JMenu menu = null;
			for (int i = 0; i < bar.getMenuCount(); i++) {
				if (bar.getMenu(i).getText().equals(menuName)) {
					menu = bar.getMenu(i);
				}
			}
			if (menu == null) {
				menu = new JMenu(menuName);
				menu.addMenuListener(this);
				bar.add(menu);
			}
			JMenuItem item = new JMenuItem(text);
			item.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						ext.execute(command);
					} catch (RuntimeException ex) {
						NotificationManager.showMessageError(command + ": " + ex, ex);
					}
				}
			});
			owners.put(item, ext);
			menu.add(item);
		}

		/** Each time a menu opens, its entries follow their extension's isVisible() and isEnabled(). */
		public void menuSelected(MenuEvent e) {
			JMenu menu = (JMenu) e.getSource();
			for (int i = 0; i < menu.getItemCount(); i++) {
				JMenuItem item = menu.getItem(i);
				IExtension ext = owners.get(item);
				try {
					item.setVisible(ext.isVisible());
					item.setEnabled(ext.isEnabled());
				} catch (RuntimeException ex) {
					NotificationManager.addError("Extension " + ext.getClass().getName() + " failed", ex);
					item.setEnabled(false);
				}
			}
		}

		public void menuDeselected(MenuEvent e) {
		}

		public void menuCanceled(MenuEvent e) {
		}
	}
}
