/* Stand-in for the solveLin application's project (not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.project;

import com.iver.cit.solvelin.project.documents.ProjectDocument;

import java.util.ArrayList;

/**
 * The documents (views) of the open project.
 */
public class Project {
	private final ArrayList<ProjectDocument> documents = new ArrayList<ProjectDocument>();

	public synchronized void addDocument(ProjectDocument doc) {
		documents.add(doc);
	}

	/** The documents registered under that type name, e.g. ProjectViewFactory.registerName. */
	public synchronized ArrayList<ProjectDocument> getDocumentsByType(String registerName) {
		ArrayList<ProjectDocument> found = new ArrayList<ProjectDocument>();
		for (ProjectDocument d : documents) {
			if (d.getRegisterName().equals(registerName)) {
				found.add(d);
			}
		}
		return found;
	}
}
