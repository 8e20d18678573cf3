/*
 * Swing panel that lets the user pick the source projection for GPS data against a fixed target,
 * wrapping a CRS selection panel. The source held here can be swapped for a stored
 * transformation-bearing CRS, found through the factory's per-source tables, both at construction
 * and whenever the target changes. Pressing the chooser's change button records the choice in the
 * user table for the new source code, keyed by the target code, and fires TRANSFORMATION_CHANGED
 * with the old and new full codes. A listener on the projection label keeps its text equal to the
 * held source's abbreviation.
 */
package org.solvelin.gps.crs;

import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.crs.CRSFactory;
import com.iver.cit.solvelin.gui.panels.CRSSelectPanel;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import javax.swing.JPanel;

import org.cresques.cts.IProjection;
import org.solvelin.crs.gui.panels.ProjChooserPanel;

public class CrsTransformationPanel extends JPanel implements ActionListener,
		PropertyChangeListener {
	private static final long serialVersionUID = 1L;

	private CRSSelectPanel pnlCrs = null;

	private IProjection sourceProj = null;

	private IProjection targetProj = null;

	/**
	 * It's a projection's code (ie EPSG:23030)
	 */
	public final static String TRANSFORMATION_CHANGED_PROP = "TRANSFORMATION_CHANGED";

	public CrsTransformationPanel(IProjection sourceProj, IProjection targetProj) {
		super();

		// seek for user or default transformations for given sourceProj
		this.sourceProj = getSensibleTransformation(sourceProj, targetProj);
		this.targetProj = targetProj;

		initializeUI();
	}

	private void initializeUI() {
		this.setLayout(new BorderLayout());
		this.add(getCrsSelPnl());
	}

	/**
	 * This method initializes the CRS selection panel
	 * 
	 * @return the CRS selection panel
	 */
	private CRSSelectPanel getCrsSelPnl() {
		if (pnlCrs == null) {
			// Setup and listener registration run once, since the panel is built lazily and then
			// cached.
			pnlCrs = CRSSelectPanel.getPanel(null);
			pnlCrs.setTransPanelActive(true);
			pnlCrs.setPreferredSize(new Dimension(300, 25));
			pnlCrs.setMinimumSize(new Dimension(300, 25));
			pnlCrs.addActionListener(this);
			if (pnlCrs instanceof ProjChooserPanel) {
				ProjChooserPanel jcrsPanel = (ProjChooserPanel) pnlCrs;
				jcrsPanel.getJLblProjName().setText(
						PluginServices.getText(this, "GPS_projection"));
				jcrsPanel.getJLblProj().setText(sourceProj.getAbrev());
				// Registered after the text is set, so the initial text doesn't trigger
				// propertyChange.
				jcrsPanel.getJLblProj().addPropertyChangeListener("text", this);
			}

		}

		return pnlCrs;
	}

	public void setSourceProjection(IProjection proj) {
		// The field is set before the label text so that propertyChange sees a match and leaves
		// the new text alone.
		sourceProj = proj;
		if (getCrsSelPnl() instanceof ProjChooserPanel) {
			ProjChooserPanel crsPnl = ((ProjChooserPanel) getCrsSelPnl());
			crsPnl.getJLblProj().setText(proj.getAbrev());
		}
	}

	public IProjection getSourceProjection() {
		return sourceProj;
	}

	public IProjection getTargetProjection() {
		return targetProj;
	}

	public void setTargetProjection(IProjection proj) {
		IProjection oldPrj = targetProj;
		targetProj = proj;
		// Only an actual change of target re-resolves the source, since a different target code
		// can select a different stored CRS from the same table.
		if (!oldPrj.getFullCode().equals(targetProj.getFullCode())) {
			if (sourceProj.getAbrev().startsWith("EPSG")) {
				String[] sourceCodeParts = sourceProj.getAbrev().split(":");
				String[] targetCodeParts = targetProj.getAbrev().split(":");
				// Accepts two or more parts here, unlike the exactly two parts the constructor
				// path requires.
				if (sourceCodeParts.length >= 2
						&& targetCodeParts.length >= 2) {
					String sourceCode = sourceCodeParts[1];
					String targetCode = targetCodeParts[1];
					this.sourceProj = getSensibleTransformation(sourceCode,
							targetCode);
				}
			}
		}
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource().equals(getCrsSelPnl().getJBtnChangeProj())) {
			IProjection proj = getCrsSelPnl().getCurProj();
			// Captured before setSourceProjection overwrites the field, to decide below whether an
			// event fires.
			String oldProjection = sourceProj.getFullCode();
			String newProjection = proj.getFullCode();
			setSourceProjection(proj);
			if (proj.getAbrev().startsWith("EPSG")) {
				String[] sourceCodeParts = proj.getAbrev().split(":");
				String[] targetCodeParts = targetProj.getAbrev().split(":");
				if (sourceCodeParts.length >= 2
						&& targetCodeParts.length >= 2) {
					String sourceCode = sourceCodeParts[1];
					String targetCode = targetCodeParts[1];

					String pluginBaseDir = PluginServices
							.getPluginServices(this).getClassLoader()
							.getBaseDir();
					// The file is named after the newly chosen source's code, e.g.
					// user_23030.trans, and maps the target code to the chosen full code.
					File f = new File(pluginBaseDir + File.separator + "crs"
							+ File.separator + "user_" + sourceCode + ".trans");
					Properties trans = new Properties();
					// Existing user entries are loaded first so that storing rewrites the file
					// with every other target kept.
					if (f.exists()) {
						try (InputStream fis = new BufferedInputStream(
									new FileInputStream(f))) {
							trans.load(fis);
						} catch (FileNotFoundException e1) {
						} catch (IOException e1) {
							PluginServices.getLogger().warn(
									"Unable to save selected transformation",
									e1);
						}
					}
					trans.put(targetCode, proj.getFullCode());
					try (OutputStream fos = new BufferedOutputStream(
								new FileOutputStream(f))) {
						trans.store(fos,
								"# User preferred transformations from "
										+ proj.getAbrev() + " to "
										+ "listed EPSG projections");
					} catch (IOException e1) {
						PluginServices.getLogger().warn(
								"Unable to save selected transformation", e1);
					}
				}
			}
			// Fired whenever the full code differs, whether or not the choice could be saved.
			if (!newProjection.equals(oldProjection)) {
				firePropertyChange(TRANSFORMATION_CHANGED_PROP, oldProjection,
						newProjection);
			}
		}

	}

	public void propertyChange(PropertyChangeEvent evt) {
		// Any label change that doesn't match sourceProj, such as one made by the chooser, is
		// reverted; the revert fires this method again with a matching value, which ends the
		// cycle.
		if (!evt.getNewValue().equals(sourceProj.getAbrev())
				&& (getCrsSelPnl() instanceof ProjChooserPanel)) {
			ProjChooserPanel pnl = ((ProjChooserPanel) getCrsSelPnl());
			if (evt.getSource() == pnl.getJLblProj()) {
				pnl.getJLblProj().setText(sourceProj.getAbrev());
			}
		}

	}

	/**
	 * Needs exactly one colon in both abbreviations; otherwise sourceCRS is returned unchanged.
	 */
	private IProjection getSensibleTransformation(IProjection sourceCRS,
			IProjection targetCRS) {
		if (sourceCRS.getAbrev().startsWith("EPSG")
				&& targetCRS.getAbrev().startsWith("EPSG")) {
			String[] sourceCodeParts = sourceCRS.getAbrev().split(":");
			String[] targetCodeParts = targetCRS.getAbrev().split(":");
			if (sourceCodeParts.length == 2 && targetCodeParts.length == 2) {
				String sourceCode = sourceCodeParts[1];
				String targetCode = targetCodeParts[1];
				return getSensibleTransformation(sourceCode, targetCode);
			}
		}
		return sourceCRS;
	}

	/**
	 * Returns the stored CRS for targetCRS from the user file, else from the default file.
	 * Otherwise it rebuilds the source from its code, e.g. "23030" gives "EPSG:23030".
	 */
	private IProjection getSensibleTransformation(String sourceCRS,
			String targetCRS) {
		// The same user-over-default lookup as the transformation factory's.
		Properties trans = CrsTransformationFactory.getTransDb(sourceCRS);
		if (trans.containsKey(targetCRS)) {
			String transformationString = trans.getProperty(targetCRS);
			try {
				// A stored string that fails to parse falls through to the plain source CRS.
				return CRSFactory.getCRS(transformationString);
			} catch (Exception e) {

			}
		}
		return CRSFactory.getCRS("EPSG:" + sourceCRS);
	}

}
