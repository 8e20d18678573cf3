package org.solvelin.gps.gui.wizard;

import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import jwizardcomponent.JWizardComponents;
import jwizardcomponent.JWizardPanel;

import org.solvelin.exceptions.BaseException;

/**
 * First upload wizard page: what to upload (waypoints from a point layer, tracks or routes from
 * a line layer) and whether all the features or just the selected ones.
 */
public class UploadData1 extends JWizardPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	private JRadioButton rbTracks;
	private JRadioButton rbWaypoints;
	private JRadioButton rbTracksAndWaypoints;
	private JRadioButton rbRoutes;
	private JRadioButton rbAll;
	private JRadioButton rbSelected;

	/**
	 * A point layer offers waypoints, a line layer tracks or routes, any other layer all of them.
	 * "Selected features" is enabled, and chosen at first, when the layer has a selection.
	 */
	public UploadData1(JWizardComponents wizardComponents, FLyrVect layer) throws BaseException {
		super(wizardComponents);
		setPanelTitle(PluginServices.getText(this, "upload_layer_to_GPS_device") + " \"" + layer.getName() + "\"");
		int shapeType = layer.getShapeType();
		boolean points = shapeType != FShape.LINE;
		boolean lines = shapeType != FShape.POINT;

		JPanel pnlData = newGroupPanel("data_to_upload");
		ButtonGroup grpData = new ButtonGroup();
		rbTracks = newRadioButton("tracks", lines, pnlData, grpData);
		rbRoutes = newRadioButton("routes", lines, pnlData, grpData);
		rbWaypoints = newRadioButton("waypoints", points, pnlData, grpData);
		rbTracksAndWaypoints = newRadioButton("tracks_and_waypoints", points && lines, pnlData, grpData);
		(lines ? rbTracks : rbWaypoints).setSelected(true);

		boolean hasSelection = false;
		try {
			hasSelection = layer.getRecordset().getSelection().cardinality() > 0;
		} catch (Exception e) {
			PluginServices.getLogger().warn("Unable to read the selection of " + layer.getName(), e);
		}
		JPanel pnlFeatures = newGroupPanel("features_to_upload");
		ButtonGroup grpFeatures = new ButtonGroup();
		rbAll = newRadioButton("include_all", true, pnlFeatures, grpFeatures);
		rbSelected = newRadioButton("include_just_selected_elements", true, pnlFeatures, grpFeatures);
		rbSelected.setEnabled(hasSelection);
		(hasSelection ? rbSelected : rbAll).setSelected(true);

		JPanel pnl = new JPanel(new BorderLayout());
		pnl.add(pnlData, BorderLayout.NORTH);
		pnl.add(pnlFeatures, BorderLayout.CENTER);
		setLayout(new BorderLayout());
		add(pnl, BorderLayout.NORTH);
		pushChoices();
	}

	private JPanel newGroupPanel(String titleKey) {
		JPanel pnl = new JPanel();
		pnl.setLayout(new BoxLayout(pnl, BoxLayout.Y_AXIS));
		pnl.setBorder(BorderFactory.createTitledBorder(PluginServices.getText(this, titleKey)));
		return pnl;
	}

	/** A radio button, added to the panel and the group only when offered. */
	private JRadioButton newRadioButton(String textKey, boolean offered, JPanel pnl, ButtonGroup grp) {
		JRadioButton rb = new JRadioButton(PluginServices.getText(this, textKey));
		rb.addActionListener(this);
		if (offered) {
			pnl.add(rb);
			grp.add(rb);
		}
		return rb;
	}

	/** 1 tracks, 2 waypoints, 3 tracks and waypoints, 4 routes (see UploadWizardFinishAction). */
	public int getMode() {
		if (rbWaypoints.isSelected()) {
			return UploadWizardFinishAction.MODE_WAYPOINTS;
		} else if (rbTracksAndWaypoints.isSelected()) {
			return UploadWizardFinishAction.MODE_TRACKS_AND_WAYPOINTS;
		} else if (rbRoutes.isSelected()) {
			return UploadWizardFinishAction.MODE_ROUTES;
		}
		return UploadWizardFinishAction.MODE_TRACKS;
	}

	/** Whether only the selected features are uploaded. */
	public boolean getSelectedOnly() {
		return rbSelected.isSelected();
	}

	/** Hands the choices to the wizard's finish action, if it is an upload one. */
	private void pushChoices() {
		Object action = getWizardComponents().getFinishAction();
		if (action instanceof UploadWizardFinishAction) {
			((UploadWizardFinishAction) action).setMode(getMode());
			((UploadWizardFinishAction) action).setFlagSelectedFeatures(getSelectedOnly());
		}
	}

	public void actionPerformed(ActionEvent e) {
		pushChoices();
	}
}
