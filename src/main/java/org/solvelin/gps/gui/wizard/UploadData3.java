package org.solvelin.gps.gui.wizard;

import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.crs.CRSFactory;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.utiles.XMLEntity;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import jwizardcomponent.JWizardComponents;
import jwizardcomponent.JWizardPanel;

import org.cresques.cts.ICoordTrans;
import org.cresques.cts.IProjection;
import org.solvelin.exceptions.BaseException;
import org.solvelin.gps.crs.CrsTransformationPanel;

/**
 * Last upload wizard page: the CRS (and transformation) of the GPS data, and whether the data is
 * added to what the device already holds. The finish actions read it with getAddToExisting and
 * getCT.
 */
public class UploadData3 extends JWizardPanel {
	private static final long serialVersionUID = 1L;

	private FLyrVect layer;
	private CrsTransformationPanel pnlCrs;
	private JCheckBox chkAddToExisting;

	/**
	 * The GPS CRS starts as the one last used for a download (with its transformation when that
	 * download went to a view in the layer's CRS), else EPSG:4326.
	 */
	public UploadData3(JWizardComponents wizardComponents, FLyrVect layer) throws BaseException {
		super(wizardComponents);
		this.layer = layer;
		setPanelTitle(PluginServices.getText(this, "upload_options"));
		IProjection layerCrs = layer.getProjection();
		IProjection gpsCrs = getLastGpsCrs(layerCrs);
		// A layer without CRS is taken to be in the GPS CRS: no transformation.
		pnlCrs = new CrsTransformationPanel(gpsCrs, layerCrs != null ? layerCrs : gpsCrs);
		chkAddToExisting = new JCheckBox(PluginServices.getText(this, "add_to_existing_data"), true);

		JPanel pnl = new JPanel(new BorderLayout());
		pnl.setBorder(BorderFactory.createTitledBorder(PluginServices.getText(this, "GPS_data")));
		pnl.add(pnlCrs, BorderLayout.NORTH);
		pnl.add(chkAddToExisting, BorderLayout.CENTER);
		setLayout(new BorderLayout());
		add(pnl, BorderLayout.NORTH);
	}

	/** The GPS CRS saved by the last download, or EPSG:4326. */
	private IProjection getLastGpsCrs(IProjection layerCrs) {
		try {
			XMLEntity xml = PluginServices.getPluginServices(this).getPersistentXML();
			if (xml.contains("last-gsp-crs")) {
				if (layerCrs != null && xml.contains("last-view-gps-crs")
						&& xml.contains("last-gsp-import-transformation")
						&& layerCrs.getAbrev().equals(xml.getStringProperty("last-view-gps-crs"))) {
					return CRSFactory.getCRS(xml.getStringProperty("last-gsp-import-transformation"));
				}
				return CRSFactory.getCRS(xml.getStringProperty("last-gsp-crs"));
			}
		} catch (Exception e) {
			PluginServices.getLogger().error("", e);
		}
		return CRSFactory.getCRS("EPSG:4326");
	}

	/** Whether the data is added to what the device already holds. */
	public boolean getAddToExisting() {
		return chkAddToExisting.isSelected();
	}

	/** The chosen GPS CRS, with its transformation. */
	public IProjection getGpsProjection() {
		return pnlCrs.getSourceProjection();
	}

	/**
	 * The transformation from the layer's CRS to the chosen GPS CRS; null when the layer has no
	 * CRS or is already in that one.
	 */
	public ICoordTrans getCT() {
		IProjection layerCrs = layer.getProjection();
		IProjection gpsCrs = getGpsProjection();
		if (layerCrs == null || gpsCrs == null || layerCrs.getFullCode().equals(gpsCrs.getFullCode())) {
			return null;
		}
		return layerCrs.getCT(gpsCrs);
	}
}
