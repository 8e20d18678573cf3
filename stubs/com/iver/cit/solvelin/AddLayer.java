/* Stand-in for the solveLin application's Add-layer extension and dialog (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin;

import com.iver.andami.PluginServices;
import com.iver.andami.messages.NotificationManager;
import com.iver.andami.plugins.Extension;
import com.iver.andami.ui.mdiManager.IWindow;
import com.iver.andami.ui.mdiManager.WindowInfo;
import com.iver.cit.solvelin.fmap.MapControl;
import com.iver.cit.solvelin.fmap.layers.FLayer;
import com.iver.cit.solvelin.fmap.layers.FLayers;
import com.iver.cit.solvelin.gui.WizardPanel;
import com.iver.cit.solvelin.project.documents.view.gui.View;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The host's "Add layer" action: a dialog with one tab per registered wizard page, for the active
 * view. OK adds the selected page's layer to the view as its only active layer.
 */
public class AddLayer extends Extension {
	private static final List<Class<? extends WizardPanel>> wizards = new ArrayList<Class<? extends WizardPanel>>();

	/** Registers a wizard page class; each dialog gets a new page of it. */
	public static synchronized void addWizard(Class<? extends WizardPanel> wizard) {
		if (!wizards.contains(wizard)) {
			wizards.add(wizard);
		}
	}

	public void initialize() {
	}

	public void execute(String actionCommand) {
		IWindow w = PluginServices.getMDIManager().getActiveWindow();
		if (w instanceof View) {
			PluginServices.getMDIManager().addWindow(new AddLayerDialog(((View) w).getMapControl()));
		}
	}

	public boolean isEnabled() {
		return PluginServices.getMDIManager().getActiveWindow() instanceof View;
	}

	public boolean isVisible() {
		return true;
	}

	/** The dialog; OK is enabled while the selected page's last callStateChanged said true. */
	private static class AddLayerDialog extends JPanel implements IWindow, ActionListener, ChangeListener,
			PropertyChangeListener {
		private static final long serialVersionUID = 1L;
		private final MapControl mapControl;
		private final JTabbedPane tabs = new JTabbedPane();
		private final JButton ok = new JButton("OK");
		private final JButton cancel = new JButton("Cancel");
		private final Map<Object, Boolean> states = new IdentityHashMap<Object, Boolean>();

		AddLayerDialog(MapControl mapControl) {
			super(new BorderLayout());
			this.mapControl = mapControl;
			List<Class<? extends WizardPanel>> classes;
			synchronized (AddLayer.class) {
				classes = new ArrayList<Class<? extends WizardPanel>>(wizards);
			}
			for (Class<? extends WizardPanel> c : classes) {
				try {
					WizardPanel page = c.getDeclaredConstructor().newInstance();
					page.setMapCtrl(mapControl);
					page.addPropertyChangeListener(WizardPanel.STATE_PROPERTY, this);
					page.initWizard();
					tabs.addTab(page.getTabName(), page);
				} catch (Exception e) {
					NotificationManager.addError("Unable to open the wizard " + c.getName(), e);
				}
			}
			tabs.addChangeListener(this);
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(ok);
			buttons.add(cancel);
			ok.addActionListener(this);
			cancel.addActionListener(this);
			add(tabs, BorderLayout.CENTER);
			add(buttons, BorderLayout.SOUTH);
			updateOk();
		}

		public WindowInfo getWindowInfo() {
			WindowInfo wi = new WindowInfo(WindowInfo.MODELESSDIALOG | WindowInfo.RESIZABLE);
			wi.setTitle("Add layer");
			wi.setWidth(600);
			wi.setHeight(450);
			return wi;
		}

		/** Pages may report their state from any thread. */
		public void propertyChange(PropertyChangeEvent e) {
			synchronized (states) {
				states.put(e.getSource(), (Boolean) e.getNewValue());
			}
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					updateOk();
				}
			});
		}

		public void stateChanged(ChangeEvent e) {
			updateOk();
		}

		private void updateOk() {
			synchronized (states) {
				ok.setEnabled(Boolean.TRUE.equals(states.get(tabs.getSelectedComponent())));
			}
		}

		public void actionPerformed(ActionEvent e) {
			if (e.getSource() == ok) {
				try {
					FLayer layer = ((WizardPanel) tabs.getSelectedComponent()).getLayer();
					if (layer != null) {
						FLayers layers = mapControl.getMapContext().getLayers();
						layers.addLayer(layer);
						layers.setAllActives(false);
						layer.setActive(true);
						mapControl.repaint();
					}
				} catch (Exception ex) {
					NotificationManager.showMessageError("Unable to add the layer: " + ex.getMessage(), ex);
					return;
				}
			}
			PluginServices.getMDIManager().closeWindow(this);
		}
	}
}
