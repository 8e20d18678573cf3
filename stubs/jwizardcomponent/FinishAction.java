/* Stand-in for the jwizardcomponent library's finish action (not served by any registry): only the members the plug-in calls. */
package jwizardcomponent;

/**
 * What the wizard's Finish button runs.
 */
public abstract class FinishAction {
	protected JWizardComponents wizardComponents;

	public FinishAction(JWizardComponents wizardComponents) {
		this.wizardComponents = wizardComponents;
	}

	public abstract void performAction();
}
