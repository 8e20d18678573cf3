/* Stand-in for the solveLin host's map component (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap;

import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.core.v02.FSymbol;
import com.iver.cit.solvelin.fmap.layers.FLayer;
import com.iver.cit.solvelin.fmap.layers.FLayers;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.fmap.layers.GraphicLayer;
import com.iver.cit.solvelin.fmap.layers.ReadableVectorial;
import com.iver.cit.solvelin.fmap.rendering.FGraphic;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;

import org.cresques.cts.IProjection;

/**
 * Draws a map: every layer's features (points as dots, lines as polylines, one colour a layer)
 * and then the graphics with their symbol's colour and size, all fit to their full extent.
 */
public class MapControl extends JComponent {
	private static final long serialVersionUID = 1L;
	private static final Color[] LAYER_COLORS = { new Color(0, 90, 200), new Color(0, 140, 60), new Color(150, 60, 170), new Color(200, 110, 0) };
	private static final int MARGIN = 10;

	private MapContext mapContext;
	private String tool;

	public MapControl() {
		setOpaque(true);
		setBackground(Color.WHITE);
	}

	public void setMapContext(MapContext mapContext) {
		this.mapContext = mapContext;
		repaint();
	}

	public MapContext getMapContext() {
		return mapContext;
	}

	/** The map's CRS, or null without a map. */
	public IProjection getProjection() {
		return mapContext == null ? null : mapContext.getProjection();
	}

	/** The name of the tool in use, or null. */
	public String getCurrentTool() {
		return tool;
	}

	/** Selects a tool by name; this stand-in has no map tools, so it only remembers it. */
	public void setTool(String toolName) {
		tool = toolName;
	}

	/** Redraws the map with the graphics layer's current graphics. */
	public void drawGraphics() {
		repaint();
	}

	protected void paintComponent(Graphics graphics) {
		Graphics2D g = (Graphics2D) graphics.create();
		g.setColor(getBackground());
		g.fillRect(0, 0, getWidth(), getHeight());
		if (mapContext != null) {
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			List<List<IGeometry>> layerGeoms = new ArrayList<List<IGeometry>>();
			FLayers layers = mapContext.getLayers();
			for (int i = 0; i < layers.getLayersCount(); i++) {
				layerGeoms.add(geometries(layers.getLayer(i)));
			}
			List<IGeometry> graphicGeoms = new ArrayList<IGeometry>();
			List<FSymbol> graphicSymbols = new ArrayList<FSymbol>();
			GraphicLayer gl = mapContext.getGraphicsLayer();
			synchronized (gl) {
				for (int i = 0; i < gl.getNumGraphics(); i++) {
					FGraphic fg = gl.getGraphic(i);
					graphicGeoms.add(fg.getGeom());
					FSymbol symbol = null;
					try {
						symbol = gl.getSymbol(fg.getIdSymbol());
					} catch (IndexOutOfBoundsException e) {
						// a graphic naming no symbol is drawn in black
					}
					graphicSymbols.add(symbol);
				}
			}
			Rectangle2D extent = null;
			for (List<IGeometry> geoms : layerGeoms) {
				extent = extent(geoms, extent);
			}
			extent = extent(graphicGeoms, extent);
			if (extent != null) {
				AffineTransform at = fit(extent);
				for (int i = 0; i < layerGeoms.size(); i++) {
					for (IGeometry geom : layerGeoms.get(i)) {
						draw(g, geom, at, LAYER_COLORS[i % LAYER_COLORS.length], 3);
					}
				}
				for (int i = 0; i < graphicGeoms.size(); i++) {
					FSymbol s = graphicSymbols.get(i);
					draw(g, graphicGeoms.get(i), at, s == null ? Color.BLACK : s.getColor(), s == null ? 3 : s.getSize());
				}
			}
		}
		g.dispose();
	}

	/** The geometries of a vector layer (none for other layers or when it cannot be read). */
	private static List<IGeometry> geometries(FLayer layer) {
		List<IGeometry> geoms = new ArrayList<IGeometry>();
		if (layer instanceof FLyrVect) {
			try {
				ReadableVectorial src = ((FLyrVect) layer).getSource();
				for (int i = 0; i < src.getShapeCount(); i++) {
					IGeometry geom = src.getShape(i);
					if (geom != null) {
						geoms.add(geom);
					}
				}
			} catch (Exception e) {
				// drawn without this layer
			}
		}
		return geoms;
	}

	private static Rectangle2D extent(List<IGeometry> geoms, Rectangle2D extent) {
		double[] c = new double[6];
		for (IGeometry geom : geoms) {
			for (PathIterator it = geom.getPathIterator(null); !it.isDone(); it.next()) {
				if (it.currentSegment(c) == PathIterator.SEG_CLOSE) {
					continue;
				}
				if (extent == null) {
					extent = new Rectangle2D.Double(c[0], c[1], 0, 0);
				} else {
					extent.add(c[0], c[1]);
				}
			}
		}
		return extent;
	}

	/** Map to screen: the extent centred in the component, y up, same scale on both axes. */
	private AffineTransform fit(Rectangle2D extent) {
		double w = extent.getWidth();
		double h = extent.getHeight();
		if (w == 0 && h == 0) {
			w = h = Math.max(1e-6, Math.abs(extent.getX()) * 1e-4);
		}
		double scale = Math.min((getWidth() - 2.0 * MARGIN) / Math.max(w, 1e-12), (getHeight() - 2.0 * MARGIN) / Math.max(h, 1e-12));
		if (!(scale > 0)) {
			scale = 1e-12;
		}
		AffineTransform at = new AffineTransform();
		at.translate(getWidth() / 2.0, getHeight() / 2.0);
		at.scale(scale, -scale);
		at.translate(-extent.getCenterX(), -extent.getCenterY());
		return at;
	}

	private static void draw(Graphics2D g, IGeometry geom, AffineTransform at, Color color, int size) {
		g.setColor(color);
		if ((geom.getGeometryType() & FShape.POINT) != 0) {
			double[] c = new double[6];
			for (PathIterator it = geom.getPathIterator(at); !it.isDone(); it.next()) {
				if (it.currentSegment(c) != PathIterator.SEG_CLOSE) {
					g.fill(new Ellipse2D.Double(c[0] - size, c[1] - size, 2 * size, 2 * size));
				}
			}
		} else {
			Path2D path = new Path2D.Double();
			path.append(geom.getPathIterator(at), false);
			g.setStroke(new BasicStroke(1.5f));
			g.draw(path);
		}
	}
}
