/* Stand-in for the solveLin application's project document (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.project.documents;

/**
 * A named document of the project, of a registered type.
 */
public abstract class ProjectDocument {
	private final String name;
	private final String registerName;

	protected ProjectDocument(String name, String registerName) {
		this.name = name;
		this.registerName = registerName;
	}

	public String getName() {
		return name;
	}

	/** The name the document's type is registered under. */
	public String getRegisterName() {
		return registerName;
	}

	/** The name, as lists show it. */
	public String toString() {
		return name;
	}
}
