/*
 * Keeps a progress dialog open for as long as one task runs and links the two in both directions.
 * The constructor subscribes to the task's events and to the dialog's buttons and window. End,
 * cancelled and failed events close the dialog, and a failure also shows the error to the user.
 * Pressing cancel or closing the window works the other way: it cancels the task, closes the
 * dialog and detaches from the task.
 */
package org.solvelin.gps.driver.gpsbabel.gui;

import com.iver.andami.PluginServices;
import com.iver.andami.messages.NotificationManager;
import com.iver.andami.ui.mdiFrame.MainFrame;

import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;

import org.solvelin.gps.driver.gpsbabel.taskplanning.Task;
import org.solvelin.gps.driver.gpsbabel.taskplanning.TaskEvent;
import org.solvelin.gps.driver.gpsbabel.taskplanning.TaskObserver;
import org.solvelin.gui.beans.buttonspanel.ButtonsPanel;
import org.solvelin.gui.beans.buttonspanel.ButtonsPanelEvent;
import org.solvelin.gui.beans.buttonspanel.ButtonsPanelListener;
import org.solvelin.gui.beans.progresspanel.ProgressPanel;

public class UploadProgressController implements TaskObserver, ButtonsPanelListener,
		WindowListener {

	private Task task;

	private ProgressPanel progress;

	public UploadProgressController(Task task) {
		this.task = task;

		task.addObserver(this);

		MainFrame mainWin = PluginServices.getMainFrame();

		// The dialog gets the main window as its parent only when that window is a JFrame;
		// otherwise it is built with no parent.
		if (mainWin instanceof JFrame) {
			progress = new ProgressPanel((JFrame) mainWin);
		} else {
			progress = new ProgressPanel();
		}

		// An indeterminate bar fits here because handleEvent reacts to life-cycle events only,
		// never to a progress amount.
		progress.setIndeterminate(true);

		progress.getButtonsPanel().setEnabled(10, false);
		progress.getButtonsPanel()
				.setEnabled(11, false);
		progress.showLog(false);
		progress.setLabel(PluginServices
				.getText(this, "Exporting_to_GPS___")); //$NON-NLS-1$

		progress.addButtonPressedListener(this);
		progress.addWindowListener(this);
	}

	// implementacion de TaskObserver
	// /////////////////////////////////
	public void handleEvent(TaskEvent event) {
		if (event.getType() == TaskEvent.TASK_BEGIN_EVENT) {
			// nothing to do
		} else if (event.getType() == TaskEvent.TASK_END_EVENT) {
			progress.dispose();	
		} else if (event.getType() == TaskEvent.TASK_CANCEL_ATTEMPT_EVENT) {
			// nothing to do
		} else if (event.getType() == TaskEvent.TASK_CANCELLED_EVENT) {
			progress.dispose();	
		} else if (event.getType() == TaskEvent.TASK_FAILED_EVENT) {
			progress.dispose();	
			// The message joins two localized texts and the exception's message. getExcp() is set
			// for failed events, since AbstractTask builds them from the exception it caught.
			NotificationManager.showMessageError(
					PluginServices.getText(this, "GPS_upload_failed") // $NON-NLS-1$
							+ "\n" + PluginServices.getText(this, "Details_") // $NON-NLS-1$ //$NON-NLS-2$
							+ " " + event.getExcp().getMessage(),
					event.getExcp());
		} 
	}

	// ////////////////////////////////
	// implementacion de TaskObserver

	private void cancelTask() {
		// task.cancel() notifies this observer on the same thread, so for a task that is not
		// running the cancelled event has already disposed the dialog before the line below. The
		// observer is removed before the fields are cleared, so later events, such as the end
		// event of a task still finishing, never reach handleEvent with a null panel.
		task.cancel();
		progress.dispose();
		task.removeObserver(this);
		task = null;
		progress = null;
	}

	// Implementacion de ButtonsPanelListener
	// ////////////////////////////////////////
	public void actionButtonPressed(ButtonsPanelEvent e) {
		switch (e.getButton()) {
		case ButtonsPanel.BUTTON_CANCEL:
			cancelTask();
			break;
		}
	}

	// /////////////////////////////////////////
	// Implementacion de ButtonsPanelListener

	// Implementacion de WindowListener
	// ///////////////////////////////////
	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent e) {
		cancelTask();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}

	// /////////////////////////////////////
	// Implementacion de WindowListener
}
