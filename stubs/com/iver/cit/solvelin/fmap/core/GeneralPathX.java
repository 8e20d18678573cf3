/* Stand-in for the solveLin host's double-precision path (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.core;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.Arrays;

/**
 * A path of double coordinates made of moveTo and lineTo segments.
 */
public class GeneralPathX {
	private byte[] types = new byte[8];
	private double[] coords = new double[16];
	private int count;

	public void moveTo(double x, double y) {
		add(PathIterator.SEG_MOVETO, x, y);
	}

	public void lineTo(double x, double y) {
		add(PathIterator.SEG_LINETO, x, y);
	}

	private void add(int type, double x, double y) {
		if (count == types.length) {
			types = Arrays.copyOf(types, count * 2);
			coords = Arrays.copyOf(coords, count * 4);
		}
		types[count] = (byte) type;
		coords[2 * count] = x;
		coords[2 * count + 1] = y;
		count++;
	}

	/** Number of vertices. */
	int getNumPoints() {
		return count;
	}

	double getX(int i) {
		return coords[2 * i];
	}

	double getY(int i) {
		return coords[2 * i + 1];
	}

	void setPoint(int i, double x, double y) {
		coords[2 * i] = x;
		coords[2 * i + 1] = y;
	}

	GeneralPathX copy() {
		GeneralPathX p = new GeneralPathX();
		p.types = types.clone();
		p.coords = coords.clone();
		p.count = count;
		return p;
	}

	/** Its segments, through at when not null. */
	public PathIterator getPathIterator(final AffineTransform at) {
		return new PathIterator() {
			private int i;

			public int getWindingRule() {
				return WIND_EVEN_ODD;
			}

			public boolean isDone() {
				return i >= count;
			}

			public void next() {
				i++;
			}

			public int currentSegment(double[] c) {
				c[0] = coords[2 * i];
				c[1] = coords[2 * i + 1];
				if (at != null) {
					at.transform(c, 0, c, 0, 1);
				}
				return types[i];
			}

			public int currentSegment(float[] c) {
				double[] d = new double[2];
				int t = currentSegment(d);
				c[0] = (float) d[0];
				c[1] = (float) d[1];
				return t;
			}
		};
	}
}
