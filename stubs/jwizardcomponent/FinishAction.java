/* Stand-in for the jwizardcomponent library's finish action (not served by any registry): only the members the plug-in calls. */
package jwizardcomponent;

/**
 * What the wizard's Finish button runs.
 */
public abstract class FinishAction {
	/** The wizard is the one whose Finish button runs this action. */
	public FinishAction(JWizardComponents wizardComponents) {
	}

	public abstract void performAction();
}
