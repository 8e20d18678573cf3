/* Stand-in for the jwizardcomponent library's wizard page (not served by any registry): only the members the plug-in calls. */
package jwizardcomponent;

import javax.swing.JPanel;

/**
 * A page of a wizard. Back and Next call back() and next() of the current page; pages override them
 * (calling super) to take the user's choices.
 */
public class JWizardPanel extends JPanel {
	private static final long serialVersionUID = 1L;

	private final JWizardComponents wizardComponents;
	private String panelTitle = "";

	public JWizardPanel(JWizardComponents wizardComponents) {
		this.wizardComponents = wizardComponents;
	}

	public JWizardComponents getWizardComponents() {
		return wizardComponents;
	}

	/** The title shown above the page. */
	public void setPanelTitle(String title) {
		panelTitle = title;
		wizardComponents.showTitle();
	}

	public String getPanelTitle() {
		return panelTitle;
	}

	/** Shows the next page. */
	public void next() {
		wizardComponents.setCurrentIndex(wizardComponents.getCurrentIndex() + 1);
	}

	/** Shows the previous page. */
	public void back() {
		wizardComponents.setCurrentIndex(wizardComponents.getCurrentIndex() - 1);
	}
}
