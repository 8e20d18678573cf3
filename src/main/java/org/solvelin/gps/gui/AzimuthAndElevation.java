package org.solvelin.gps.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import javax.swing.JPanel;

import org.dinopolis.gpstool.gpsinput.SatelliteInfo;

/**
 * Sky plot of the satellites in view: north up, the horizon (elevation 0) as the outer circle,
 * circles for elevation 30 and 60, the zenith in the centre. Each satellite is drawn at its
 * azimuth and elevation with its id, coloured by signal (grey: no signal).
 */
public class AzimuthAndElevation extends JPanel {

	private static final long serialVersionUID = 1L;

	private volatile SatelliteInfo[] satellites = new SatelliteInfo[0];

	public AzimuthAndElevation() {
		setPreferredSize(new Dimension(120, 120));
	}

	/**
	 * Replaces the satellites shown; null shows none.
	 */
	public void setSatelliteInfos(SatelliteInfo[] infos) {
		satellites = infos == null ? new SatelliteInfo[0] : infos.clone();
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		FontMetrics fm = g2.getFontMetrics();
		int r = Math.min(getWidth(), getHeight()) / 2 - fm.getHeight() - 2;
		if (r < 10) {
			g2.dispose();
			return;
		}
		g2.translate(getWidth() / 2, getHeight() / 2);

		g2.setColor(Color.WHITE);
		g2.fillOval(-r, -r, 2 * r, 2 * r);
		g2.setColor(Color.GRAY);
		g2.drawLine(-r, 0, r, 0);
		g2.drawLine(0, -r, 0, r);
		for (int elev = 0; elev < 90; elev += 30) {
			int cr = radius(r, elev);
			g2.drawOval(-cr, -cr, 2 * cr, 2 * cr);
			if (elev > 0)
				g2.drawString(elev + "\u00b0", 2, -cr + fm.getAscent());
		}
		g2.setColor(Color.DARK_GRAY);
		g2.drawString("N", -fm.stringWidth("N") / 2, -r - 2);
		g2.drawString("S", -fm.stringWidth("S") / 2, r + fm.getAscent());
		g2.drawString("E", r + 2, fm.getAscent() / 2);
		g2.drawString("W", -r - 2 - fm.stringWidth("W"), fm.getAscent() / 2);

		int d = Math.max(8, fm.getHeight());
		for (SatelliteInfo s : satellites) {
			if (s == null || s.getElevation() < 0)
				continue;
			double a = Math.toRadians(s.getAzimuth());
			int sr = radius(r, s.getElevation());
			int x = (int) Math.round(sr * Math.sin(a)), y = (int) Math.round(-sr * Math.cos(a));
			g2.setColor(signalColor(s.getSNR()));
			g2.fillOval(x - d / 2, y - d / 2, d, d);
			g2.setColor(Color.BLACK);
			g2.drawOval(x - d / 2, y - d / 2, d, d);
			String id = String.valueOf((int) s.getPRN());
			g2.drawString(id, x + d / 2 + 1, y + fm.getAscent() / 2);
		}
		g2.dispose();
	}

	/**
	 * Distance from the centre for an elevation: r at 0 degrees, 0 at 90.
	 */
	private static int radius(int r, double elevation) {
		return (int) Math.round(r * (90 - Math.min(90, elevation)) / 90);
	}

	private static Color signalColor(double snr) {
		if (snr <= 0)
			return Color.LIGHT_GRAY;
		if (snr < 20)
			return new Color(230, 80, 60);
		if (snr < 35)
			return new Color(240, 200, 40);
		return new Color(60, 180, 60);
	}
}
