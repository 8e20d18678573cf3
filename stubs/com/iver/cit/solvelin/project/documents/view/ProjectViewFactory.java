/* Stand-in for the solveLin application's view document factory (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.project.documents.view;

/**
 * The type of the view documents.
 */
public class ProjectViewFactory {
	public static final String registerName = "ProjectView";
}
