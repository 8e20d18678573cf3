/* Stand-in for the solveLin application's wizard window (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.gui.simpleWizard;

import com.iver.andami.PluginServices;
import com.iver.andami.ui.mdiManager.IWindow;
import com.iver.andami.ui.mdiManager.WindowInfo;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jwizardcomponent.JWizardComponents;

/**
 * A window showing a logo on the left and the wizard's pages with Back/Next/Finish/Cancel. Cancel
 * closes the window; Finish runs the wizard's finish action.
 */
public class SimpleWizard extends JPanel implements IWindow {
	private static final long serialVersionUID = 1L;

	private final JWizardComponents wizardComponents = new JWizardComponents();
	private final WindowInfo windowInfo = new WindowInfo(WindowInfo.MODELESSDIALOG | WindowInfo.RESIZABLE);

	public SimpleWizard(ImageIcon logo) {
		super(new BorderLayout());
		JLabel logoLabel = new JLabel(logo);
		logoLabel.setVerticalAlignment(JLabel.TOP);
		logoLabel.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		add(logoLabel, BorderLayout.WEST);
		add(wizardComponents, BorderLayout.CENTER);
		wizardComponents.getCancelButton().addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				PluginServices.getMDIManager().closeWindow(SimpleWizard.this);
			}
		});
	}

	public JWizardComponents getWizardComponents() {
		return wizardComponents;
	}

	/** The same object on every call, so callers can set its title and size. */
	public WindowInfo getWindowInfo() {
		return windowInfo;
	}
}
