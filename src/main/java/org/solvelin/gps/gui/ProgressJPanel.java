package org.solvelin.gps.gui;

import com.iver.andami.PluginServices;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.RenderingHints;
import java.io.File;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * A panel that paints the state of a long operation over its children: while working, a
 * translucent veil with the progress icon and the percentage (no percentage in undefined mode);
 * when done, nothing; when failed, a red note.
 */
public class ProgressJPanel extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * The icon shown while working, shared by every panel; null shows none.
	 */
	private static Image progressIcon = null;

	/**
	 * 0..100 working, -1 done, -2 failed.
	 */
	private volatile int progress = -1;

	private volatile boolean undefinedMode = false;

	public ProgressJPanel() {
		super();
	}

	public ProgressJPanel(LayoutManager layout) {
		super(layout);
	}

	/**
	 * Sets the icon shown while working (an animated GIF animates); a missing file shows none.
	 */
	public static void setProgressIcon(File file) {
		if (file != null && file.isFile()) {
			ImageIcon icon = new ImageIcon(file.getPath());
			progressIcon = icon.getIconWidth() > 0 ? icon.getImage() : null;
		} else {
			progressIcon = null;
		}
	}

	/**
	 * @param progress 0..100 working (percent), -1 done, -2 failed
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		repaint();
	}

	/**
	 * In undefined mode the panel shows it is working, without a percentage.
	 */
	public void setUndefinedProgressMode(boolean undefined) {
		this.undefinedMode = undefined;
		repaint();
	}

	private boolean isWorking() {
		return undefinedMode || (progress >= 0 && progress <= 100);
	}

	/**
	 * Paints the panel and its children, then the state over them.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		Insets in = getInsets();
		int x = in.left, y = in.top;
		int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
		if (w <= 0 || h <= 0)
			return;
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g2.clipRect(x, y, w, h);
		int cx = x + w / 2, cy = y + h / 2;
		if (isWorking()) {
			g2.setColor(new Color(255, 255, 255, 170));
			g2.fillRect(x, y, w, h);
			Image icon = progressIcon;
			int textY = cy;
			if (icon != null) {
				int iw = icon.getWidth(this), ih = icon.getHeight(this);
				g2.drawImage(icon, cx - iw / 2, cy - ih / 2, this);
				textY = cy + ih / 2 + 4;
			}
			// a bar below: filled to the percentage, or striped in undefined mode
			g2.setFont(getFont().deriveFont(Font.BOLD));
			FontMetrics fm = g2.getFontMetrics();
			int bw = Math.min(w - 20, 160), bx = cx - bw / 2, by = textY + fm.getHeight() + 4;
			g2.setColor(Color.DARK_GRAY);
			g2.drawRect(bx, by, bw, 8);
			g2.setColor(new Color(60, 120, 200));
			if (undefinedMode) {
				Graphics2D bar = (Graphics2D) g2.create(bx + 1, by + 1, bw - 1, 7);
				for (int sx = -8; sx < bw; sx += 12)
					bar.fillPolygon(new int[] { sx, sx + 6, sx + 13, sx + 7 }, new int[] { 7, 7, 0, 0 }, 4);
				bar.dispose();
			} else {
				g2.fillRect(bx + 1, by + 1, (bw - 1) * progress / 100, 7);
				String text = progress + " %";
				g2.setColor(Color.DARK_GRAY);
				g2.drawString(text, cx - fm.stringWidth(text) / 2, textY + fm.getAscent());
			}
		} else if (progress == -2) {
			String text = PluginServices.getText(this, "GPS_error");
			g2.setFont(getFont().deriveFont(Font.BOLD));
			FontMetrics fm = g2.getFontMetrics();
			int nw = fm.stringWidth(text) + 16, nh = fm.getHeight() + 8;
			int nx = cx - nw / 2, ny = y + h - nh - 6;
			g2.setColor(new Color(255, 220, 220, 230));
			g2.fillRoundRect(nx, ny, nw, nh, 8, 8);
			g2.setColor(new Color(190, 0, 0));
			g2.drawRoundRect(nx, ny, nw, nh, 8, 8);
			g2.drawString(text, nx + 8, ny + 4 + fm.getAscent());
		}
		g2.dispose();
	}

	/**
	 * Takes frames of the animated icon only while working.
	 */
	public boolean imageUpdate(Image img, int flags, int x, int y, int w, int h) {
		return (img != progressIcon || isWorking()) && super.imageUpdate(img, flags, x, y, w, h);
	}
}
