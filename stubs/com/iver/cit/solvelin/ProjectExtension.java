/* Stand-in for the solveLin application's project extension (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin;

import com.iver.andami.plugins.Extension;
import com.iver.cit.solvelin.project.Project;

/**
 * The host's extension owning the open project.
 */
public class ProjectExtension extends Extension {
	private final Project project = new Project();

	public Project getProject() {
		return project;
	}

	public void initialize() {
	}

	public void execute(String actionCommand) {
	}

	public boolean isEnabled() {
		return true;
	}

	public boolean isVisible() {
		return true;
	}
}
