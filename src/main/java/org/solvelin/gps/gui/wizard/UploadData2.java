package org.solvelin.gps.gui.wizard;

import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

import jwizardcomponent.JWizardComponents;
import jwizardcomponent.JWizardPanel;

import org.solvelin.exceptions.BaseException;
import org.solvelin.gps.driver.GPSLayerDriver;

/**
 * Second upload wizard page: the layer fields that give the GPX name and comment. The field
 * mapping handed to the finish action holds the field index of each (0 name, 1 comment), -1 for
 * none.
 */
public class UploadData2 extends JWizardPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	private JComboBox<String> cmbName;
	private JComboBox<String> cmbComment;

	/**
	 * The combos list "none" and the layer's fields; at first the fields named like the GPS layers'
	 * id and comment columns (or "name"), when the layer has them.
	 */
	public UploadData2(JWizardComponents wizardComponents, FLyrVect layer) throws BaseException {
		super(wizardComponents);
		setPanelTitle(PluginServices.getText(this, "field_mapping"));
		int fieldCount = layer.getRecordset().getFieldCount();
		String[] items = new String[fieldCount + 1];
		items[0] = "<" + PluginServices.getText(this, "none") + ">";
		int nameIndex = 0;
		int commentIndex = 0;
		for (int i = 0; i < fieldCount; i++) {
			String fieldName = layer.getRecordset().getFieldName(i);
			items[i + 1] = fieldName;
			if (nameIndex == 0 && (fieldName.equalsIgnoreCase("name")
					|| fieldName.equalsIgnoreCase(GPSLayerDriver.ID_FIELD_NAME))) {
				nameIndex = i + 1;
			}
			if (commentIndex == 0 && fieldName.equalsIgnoreCase(GPSLayerDriver.COMMENT_FIELD_NAME)) {
				commentIndex = i + 1;
			}
		}
		cmbName = new JComboBox<String>(items);
		cmbName.setSelectedIndex(nameIndex);
		cmbName.addActionListener(this);
		cmbComment = new JComboBox<String>(items);
		cmbComment.setSelectedIndex(commentIndex);
		cmbComment.addActionListener(this);

		JPanel pnl = new JPanel(new GridLayout(2, 2, 10, 5));
		pnl.setBorder(BorderFactory.createTitledBorder(PluginServices.getText(this, "GPS_fields")));
		pnl.add(new JLabel(PluginServices.getText(this, "name")));
		pnl.add(cmbName);
		pnl.add(new JLabel(PluginServices.getText(this, "comment")));
		pnl.add(cmbComment);
		setLayout(new BorderLayout());
		add(pnl, BorderLayout.NORTH);
		pushChoices();
	}

	/** The layer field index of each GPX field (0 name, 1 comment), -1 for none. */
	public int[] getFieldMapping() {
		return new int[] { cmbName.getSelectedIndex() - 1, cmbComment.getSelectedIndex() - 1 };
	}

	/** Hands the mapping to the wizard's finish action, if it is an upload one. */
	private void pushChoices() {
		Object action = getWizardComponents().getFinishAction();
		if (action instanceof UploadWizardFinishAction) {
			((UploadWizardFinishAction) action).setFieldMapping(getFieldMapping());
		}
	}

	public void actionPerformed(ActionEvent e) {
		pushChoices();
	}
}
