/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput.garmin;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.dinopolis.gpstool.gpsinput.GPSRoute;
import org.dinopolis.gpstool.gpsinput.GPSTrack;
import org.dinopolis.gpstool.gpsinput.GPSWaypoint;

/**
 * The screen of a Garmin receiver (160 x 240 pixels) showing its map page: the tracks, routes and
 * waypoints of its memory, drawn to fit the screen.
 */
public class GarminDisplayData {

	public static final int WIDTH = 160;
	public static final int HEIGHT = 240;
	private static final int TOP = 18;
	private static final int MARGIN = 10;

	private final BufferedImage image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
	/** the bounds of the points, then the coordinates of the screen's top left corner and pixels a degree */
	private double minLat = Double.NaN, maxLat, minLon, maxLon, originLat, originLon, scale;

	public GarminDisplayData(List<GPSWaypoint> waypoints, List<GPSRoute> routes, List<GPSTrack> tracks) {
		List<GPSWaypoint> all = new ArrayList<GPSWaypoint>(waypoints);
		for (GPSRoute r : routes)
			all.addAll(r.getWaypoints());
		for (GPSTrack t : tracks)
			all.addAll(t.getWaypoints());
		for (GPSWaypoint w : all)
			extend(w);

		Graphics2D g = image.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g.setColor(new Color(0xf2f0e6));
		g.fillRect(0, 0, WIDTH, HEIGHT);
		g.setColor(Color.black);
		g.fillRect(0, 0, WIDTH, TOP - 2);
		g.setColor(Color.white);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 10));
		g.drawString(waypoints.size() + " wpt  " + routes.size() + " rte  " + tracks.size() + " trk", 4, 12);
		if (Double.isNaN(minLat)) {
			g.setColor(Color.darkGray);
			g.drawString("No data", WIDTH / 2 - 20, HEIGHT / 2);
			g.dispose();
			return;
		}
		// equirectangular view around the middle latitude, at least about 100 m wide
		double cos = Math.cos(Math.toRadians((minLat + maxLat) / 2));
		double spanX = Math.max((maxLon - minLon) * cos, 0.001), spanY = Math.max(maxLat - minLat, 0.001);
		scale = Math.min((WIDTH - 2 * MARGIN) / spanX, (HEIGHT - TOP - 2 * MARGIN) / spanY);
		originLon = (minLon + maxLon) / 2 - (WIDTH / 2.0) / scale / cos;
		originLat = (minLat + maxLat) / 2 + ((HEIGHT + TOP) / 2.0) / scale;

		g.setStroke(new BasicStroke(2f));
		g.setColor(new Color(0x1f3f9f));
		for (GPSTrack t : tracks)
			g.draw(path(t.getWaypoints(), cos));
		g.setColor(new Color(0xc000c0));
		g.setStroke(new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f, new float[] { 4f, 3f }, 0f));
		for (GPSRoute r : routes)
			g.draw(path(r.getWaypoints(), cos));
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 9));
		for (GPSWaypoint w : waypoints) {
			Point2D p = toScreen(w, cos);
			if (p == null)
				continue;
			g.setColor(Color.black);
			g.fillRect((int) p.getX() - 2, (int) p.getY() - 2, 5, 5);
			String name = w.getIdentification();
			if (name != null) {
				// the name goes on the left of the point where it would leave the screen
				int x = (int) p.getX() + 4, width = g.getFontMetrics().stringWidth(name);
				g.drawString(name, x + width > WIDTH ? x - 8 - width : x, (int) p.getY() - 3);
			}
		}
		g.dispose();
	}

	private void extend(GPSWaypoint w) {
		double lat = w.getLatitude(), lon = w.getLongitude();
		if (Double.isNaN(lat) || Double.isNaN(lon))
			return;
		if (Double.isNaN(minLat)) {
			minLat = maxLat = lat;
			minLon = maxLon = lon;
		}
		minLat = Math.min(minLat, lat);
		maxLat = Math.max(maxLat, lat);
		minLon = Math.min(minLon, lon);
		maxLon = Math.max(maxLon, lon);
	}

	private Point2D toScreen(GPSWaypoint w, double cos) {
		if (Double.isNaN(w.getLatitude()) || Double.isNaN(w.getLongitude()))
			return null;
		return new Point2D.Double((w.getLongitude() - originLon) * cos * scale, (originLat - w.getLatitude()) * scale);
	}

	private Path2D path(List<GPSWaypoint> points, double cos) {
		Path2D path = new Path2D.Double();
		for (GPSWaypoint w : points) {
			Point2D p = toScreen(w, cos);
			if (p == null)
				continue;
			if (path.getCurrentPoint() == null)
				path.moveTo(p.getX(), p.getY());
			else
				path.lineTo(p.getX(), p.getY());
		}
		return path;
	}

	/**
	 * @return the screen.
	 */
	public BufferedImage getImage() {
		return image;
	}
}
