/* Stand-in for the jwizardcomponent library's wizard body (not served by any registry): only the members the plug-in calls. */
package jwizardcomponent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The pages of a wizard and its buttons, laid out as the current page's title, the page and the
 * Back/Next/Finish/Cancel row. Back and Next call the current page; Finish runs the finish action.
 * Cancel does nothing here: the window holding the wizard listens to its button.
 */
public class JWizardComponents extends JPanel {
	private static final long serialVersionUID = 1L;

	private final List<JWizardPanel> panels = new ArrayList<JWizardPanel>();
	private final CardLayout cards = new CardLayout();
	private final JPanel pages = new JPanel(cards);
	private final JLabel title = new JLabel(" ");
	private final JButton backButton = new JButton("< Back");
	private final JButton nextButton = new JButton("Next >");
	private final JButton finishButton = new JButton("Finish");
	private final JButton cancelButton = new JButton("Cancel");
	private FinishAction finishAction;
	private int currentIndex = 0;

	public JWizardComponents() {
		super(new BorderLayout());
		title.setFont(title.getFont().deriveFont(Font.BOLD));
		title.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(backButton);
		buttons.add(nextButton);
		buttons.add(finishButton);
		buttons.add(cancelButton);
		add(title, BorderLayout.NORTH);
		add(pages, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		backButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getWizardPanel(currentIndex).back();
			}
		});
		nextButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				getWizardPanel(currentIndex).next();
			}
		});
		finishButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (finishAction != null) {
					finishAction.performAction();
				}
			}
		});
		updateComponents();
	}

	/** The pages, in order (a live list: do not change it). */
	public List<JWizardPanel> getWizardPanelList() {
		return panels;
	}

	public JWizardPanel getWizardPanel(int index) {
		return panels.get(index);
	}

	/** Appends a page; the first page added is shown. */
	public void addWizardPanel(JWizardPanel panel) {
		panels.add(panel);
		pages.add(panel, String.valueOf(panels.size() - 1));
		setCurrentIndex(currentIndex);
	}

	public FinishAction getFinishAction() {
		return finishAction;
	}

	public void setFinishAction(FinishAction finishAction) {
		this.finishAction = finishAction;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/** Shows the page at index (kept within the pages) and updates the buttons. */
	public void setCurrentIndex(int index) {
		currentIndex = Math.max(0, Math.min(index, panels.size() - 1));
		if (!panels.isEmpty()) {
			cards.show(pages, String.valueOf(currentIndex));
		}
		updateComponents();
	}

	/**
	 * Sets the title and the button states (Back except on the first page, Next except on the last,
	 * Finish on the last).
	 */
	public void updateComponents() {
		int n = panels.size();
		backButton.setEnabled(currentIndex > 0);
		nextButton.setEnabled(currentIndex < n - 1);
		finishButton.setEnabled(n > 0 && currentIndex == n - 1);
		showTitle();
	}

	/** Shows the current page's title. */
	void showTitle() {
		String t = panels.isEmpty() ? null : getWizardPanel(currentIndex).getPanelTitle();
		title.setText(t == null || t.isEmpty() ? " " : t);
	}

	public JButton getNextButton() {
		return nextButton;
	}

	public JButton getFinishButton() {
		return finishButton;
	}

	public JButton getCancelButton() {
		return cancelButton;
	}
}
