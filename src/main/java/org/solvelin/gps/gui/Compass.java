/*
 * Draws a round compass dial sized to the panel's smaller side and turns a needle to the course
 * given to setCourse, which triggers a repaint. Painting works on a copy of the Graphics whose
 * origin is moved to the centre, so every shape is drawn around (0,0), with y growing downward.
 */
package org.solvelin.gps.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.JPanel;

/**
 * A compass dial whose needle points to the course, in radians clockwise from north.
 */
public class Compass extends JPanel {

	private static final long serialVersionUID = 1L;

	private static final String[] CARDINALS = { "N", "E", "S", "W" };

	/**
	 * Volatile, so a course set on another thread is seen by the painting thread.
	 */
	private volatile float course = 0;

	public Compass() {
		setPreferredSize(new Dimension(120, 120));
	}

	/**
	 * @param course radians clockwise from north
	 */
	public void setCourse(float course) {
		this.course = course;
		repaint();
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// A margin of 6 pixels keeps the 2-pixel outline inside the panel; a 120×100 panel gives r
		// = 44.
		int r = Math.min(getWidth(), getHeight()) / 2 - 6;
		if (r < 10) {
			g2.dispose();
			return;
		}
		g2.translate(getWidth() / 2, getHeight() / 2);

		// dial with a tick every 30 degrees, longer at the cardinal points
		g2.setColor(Color.WHITE);
		g2.fillOval(-r, -r, 2 * r, 2 * r);
		g2.setColor(Color.DARK_GRAY);
		g2.setStroke(new BasicStroke(2f));
		g2.drawOval(-r, -r, 2 * r, 2 * r);
		g2.setStroke(new BasicStroke(1f));
		for (int deg = 0; deg < 360; deg += 30) {
			double a = Math.toRadians(deg);
			// With r = 44, cardinal ticks start at 37.4 and the others at about 40.5.
			double inner = r * (deg % 90 == 0 ? 0.85 : 0.92);
			g2.drawLine((int) (inner * Math.sin(a)), (int) (-inner * Math.cos(a)),
					(int) (r * Math.sin(a)), (int) (-r * Math.cos(a)));
		}
		FontMetrics fm = g2.getFontMetrics();
		double lr = r * 0.85 - fm.getHeight() * 0.6;
		for (int i = 0; i < 4; i++) {
			// Screen x = sin and y = -cos turn a clockwise angle from north into screen space; i =
			// 1 gives (lr, 0), east.
			double a = i * Math.PI / 2;
			g2.setColor(i == 0 ? new Color(190, 0, 0) : Color.DARK_GRAY);
			g2.drawString(CARDINALS[i], (int) (lr * Math.sin(a)) - fm.stringWidth(CARDINALS[i]) / 2,
					(int) (-lr * Math.cos(a)) + fm.getAscent() / 2 - 1);
		}

		// needle: red half to the course, grey half opposite
		g2.rotate(course);
		// With r = 44 the needle is 30 long and 4 half-wide; the half-width is never below 3.
		int len = (int) (r * 0.7), half = Math.max(3, r / 10);
		g2.setColor(new Color(200, 30, 30));
		g2.fillPolygon(new Polygon(new int[] { 0, half, -half }, new int[] { -len, 0, 0 }, 3));
		g2.setColor(Color.GRAY);
		g2.fillPolygon(new Polygon(new int[] { 0, half, -half }, new int[] { len, 0, 0 }, 3));
		g2.setColor(Color.DARK_GRAY);
		g2.fillOval(-3, -3, 6, 6);
		g2.dispose();
	}
}
