/* Stand-in for the solveLin CRS chooser panel (not served by any registry): only the members the plug-in calls. */
package org.solvelin.crs.gui.panels;

import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.crs.CRSFactory;
import com.iver.cit.solvelin.gui.panels.CRSSelectPanel;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.cresques.cts.IProjection;

/**
 * Shows a name label, the CRS abbreviation and a button. The button asks for a CRS code (an
 * abbreviation such as EPSG:4326 or a full code with a transformation), builds it with CRSFactory,
 * shows it and tells the listeners.
 */
public class ProjChooserPanel extends CRSSelectPanel {
	private static final long serialVersionUID = 1L;

	private final JLabel jLblProjName = new JLabel(PluginServices.getText(null, "Projection") + ":");
	private final JLabel jLblProj = new JLabel();
	private final JButton jBtnChangeProj = new JButton("...");
	private final List<ActionListener> listeners = new CopyOnWriteArrayList<ActionListener>();
	private IProjection curProj;
	private boolean transPanelActive = false;

	public ProjChooserPanel(IProjection proj) {
		setLayout(new FlowLayout(FlowLayout.LEFT, 5, 0));
		curProj = proj;
		jLblProj.setText(proj == null ? "" : proj.getAbrev());
		add(jLblProjName);
		add(jLblProj);
		add(jBtnChangeProj);
		jBtnChangeProj.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				chooseProj();
			}
		});
	}

	private void chooseProj() {
		Object code = JOptionPane.showInputDialog(this, PluginServices.getText(this, "CRS code (e.g. EPSG:4326)"),
				curProj == null ? "" : (transPanelActive ? curProj.getFullCode() : curProj.getAbrev()));
		if (code == null || code.toString().trim().isEmpty()) {
			return;
		}
		IProjection proj = null;
		try {
			proj = CRSFactory.getCRS(code.toString().trim());
			if (proj != null && !transPanelActive) {
				proj = CRSFactory.getCRS(proj.getAbrev());
			}
		} catch (RuntimeException e) {
			PluginServices.getLogger().warn("Unknown CRS " + code, e);
		}
		if (proj == null) {
			JOptionPane.showMessageDialog(this, PluginServices.getText(this, "Unknown CRS") + ": " + code,
					PluginServices.getText(this, "Error"), JOptionPane.ERROR_MESSAGE);
			return;
		}
		curProj = proj;
		jLblProj.setText(proj.getAbrev());
		ActionEvent ev = new ActionEvent(jBtnChangeProj, ActionEvent.ACTION_PERFORMED, "CHANGE_PROJ");
		for (ActionListener l : listeners) {
			l.actionPerformed(ev);
		}
	}

	public JLabel getJLblProjName() {
		return jLblProjName;
	}

	/** The label showing the CRS abbreviation. */
	public JLabel getJLblProj() {
		return jLblProj;
	}

	public JButton getJBtnChangeProj() {
		return jBtnChangeProj;
	}

	public IProjection getCurProj() {
		return curProj;
	}

	public void setTransPanelActive(boolean active) {
		transPanelActive = active;
	}

	public void addActionListener(ActionListener l) {
		listeners.add(l);
	}
}
