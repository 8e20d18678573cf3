/* Stand-in for the solveLin host's shapefile writer (fmap, not served by any registry): only the members the plug-in calls. */
package com.iver.cit.solvelin.fmap.edition.writers.shp;

import com.hardcode.gdbms.engine.values.BooleanValue;
import com.hardcode.gdbms.engine.values.NumericValue;
import com.hardcode.gdbms.engine.values.Value;
import com.iver.cit.solvelin.fmap.core.DefaultFeature;
import com.iver.cit.solvelin.fmap.core.FGeometry;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.drivers.DriverIOException;
import com.iver.cit.solvelin.fmap.drivers.FieldDescription;
import com.iver.cit.solvelin.fmap.drivers.ILayerDefinition;
import com.iver.cit.solvelin.fmap.drivers.SHPLayerDefinition;
import com.iver.cit.solvelin.fmap.edition.ISpatialWriter;

import java.awt.geom.PathIterator;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Types;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.solvelin.exceptions.BaseException;

/**
 * Writes a layer's rows as a shapefile: .shp, .shx, .dbf and a .cpg naming the .dbf's UTF-8.
 * POINT layers are written as points, LINE and MULTI layers as polylines (a one-vertex part
 * repeats its vertex), POLYGON layers as polygons; with Z (types 11, 13, 15) when any geometry has
 * Z, the others getting Z 0. A MULTI layer without geometries has the null shape type (0). DBF
 * columns: text types C, BOOLEAN L, numeric types N (integer types with no decimals).
 */
public class ShpWriter implements ISpatialWriter {
	private File file;
	private ILayerDefinition definition;
	private List<DefaultFeature> rows = new ArrayList<DefaultFeature>();

	/** The .shp file to write; the others go beside it. */
	public void setFile(File file) {
		this.file = file;
	}

	/** Takes the shape type and fields, and the file when none was set. */
	public void initialize(ILayerDefinition definition) throws BaseException {
		this.definition = definition;
		if (file == null && definition instanceof SHPLayerDefinition) {
			file = ((SHPLayerDefinition) definition).getFile();
		}
	}

	public void preProcess() throws BaseException {
		if (definition == null || file == null) {
			throw new DriverIOException("The shape writer has no layer definition or file");
		}
		rows = new ArrayList<DefaultFeature>();
	}

	public void process(DefaultFeature row) throws BaseException {
		rows.add(row);
	}

	public void postProcess() throws BaseException {
		try {
			writeShp();
			writeDbf();
			Files.write(sibling(".cpg").toPath(), "UTF-8".getBytes(StandardCharsets.US_ASCII));
		} catch (IOException | RuntimeException e) {
			throw new DriverIOException("Cannot write shapefile " + file, e);
		}
	}

	private File sibling(String ext) {
		String p = file.getPath();
		return new File((p.toLowerCase().endsWith(".shp") ? p.substring(0, p.length() - 4) : p) + ext);
	}

	/** The vertices of g by part: each part a list of {x, y, z}. */
	private static List<List<double[]>> parts(IGeometry g) {
		double[] zs = (g.getGeometryType() & FShape.Z) != 0 && g instanceof FGeometry ? ((FGeometry) g).getZs() : null;
		List<List<double[]>> parts = new ArrayList<List<double[]>>();
		double[] c = new double[6];
		int n = 0;
		for (PathIterator it = g.getPathIterator(null); !it.isDone(); it.next()) {
			int seg = it.currentSegment(c);
			if (seg == PathIterator.SEG_CLOSE) {
				if (!parts.isEmpty()) {
					parts.get(parts.size() - 1).add(parts.get(parts.size() - 1).get(0));
				}
				n++;
				continue;
			}
			if (seg == PathIterator.SEG_MOVETO || parts.isEmpty()) {
				parts.add(new ArrayList<double[]>());
			}
			parts.get(parts.size() - 1).add(new double[] { c[0], c[1], zs != null && n < zs.length ? zs[n] : 0 });
			n++;
		}
		return parts;
	}

	private void writeShp() throws IOException {
		int layerType = definition.getShapeType() & ~FShape.Z;
		List<List<List<double[]>>> geoms = new ArrayList<List<List<double[]>>>();
		boolean hasZ = false;
		boolean any = false;
		for (DefaultFeature f : rows) {
			IGeometry g = f.getGeometry();
			List<List<double[]>> p = g == null ? null : parts(g);
			geoms.add(p == null || p.isEmpty() ? null : p);
			any |= p != null && !p.isEmpty();
			hasZ |= g != null && (g.getGeometryType() & FShape.Z) != 0;
		}
		int shpType;
		if (layerType == FShape.POINT) {
			shpType = 1;
		} else if (layerType == FShape.LINE || (layerType == FShape.MULTI && any)) {
			shpType = 3;
		} else if (layerType == FShape.POLYGON) {
			shpType = 5;
		} else if (layerType == FShape.MULTI) {
			shpType = 0;
		} else {
			throw new IOException("Unsupported layer shape type " + definition.getShapeType());
		}
		if (hasZ && shpType != 0) {
			shpType += 10;
		}
		List<byte[]> records = new ArrayList<byte[]>();
		double[] box = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (List<List<double[]>> g : geoms) {
			records.add(record(shpType, g, box));
		}
		noEmptyRange(box);
		int length = 100;
		for (byte[] r : records) {
			length += 8 + r.length;
		}
		ByteBuffer shp = header(length, shpType, box);
		ByteBuffer shx = header(100 + 8 * records.size(), shpType, box);
		int offset = 100;
		for (int i = 0; i < records.size(); i++) {
			byte[] r = records.get(i);
			shp.putInt(i + 1).putInt(r.length / 2).put(r);
			shx.putInt(offset / 2).putInt(r.length / 2);
			offset += 8 + r.length;
		}
		Files.write(file.toPath(), shp.array());
		Files.write(sibling(".shx").toPath(), shx.array());
	}

	/** A range of a {min, max, ...} box that got no value (e.g. Z all NaN) becomes 0, 0. */
	private static void noEmptyRange(double[] box) {
		for (int k = 0; k < box.length; k += 2) {
			if (box[k] > box[k + 1]) {
				box[k] = box[k + 1] = 0;
			}
		}
	}

	/** A big-endian buffer of the file's size holding the 100-byte header. */
	private static ByteBuffer header(int length, int shpType, double[] box) {
		ByteBuffer b = ByteBuffer.allocate(length);
		b.putInt(9994).position(24);
		b.putInt(length / 2).order(ByteOrder.LITTLE_ENDIAN).putInt(1000).putInt(shpType);
		b.putDouble(box[0]).putDouble(box[2]).putDouble(box[1]).putDouble(box[3]).putDouble(box[4]).putDouble(box[5]);
		b.putDouble(0).putDouble(0);
		return b.order(ByteOrder.BIG_ENDIAN);
	}

	/** The content of one record, growing the file's box {xmin, xmax, ymin, ymax, zmin, zmax}. */
	private static byte[] record(int shpType, List<List<double[]>> g, double[] box) {
		if (g == null || shpType == 0) {
			return new byte[4];
		}
		boolean z = shpType > 10;
		List<double[]> pts = new ArrayList<double[]>();
		List<Integer> starts = new ArrayList<Integer>();
		for (List<double[]> part : g) {
			starts.add(pts.size());
			pts.addAll(part);
			if (part.size() == 1 && shpType % 10 != 1) {
				pts.add(part.get(0));
			}
		}
		double[] b = { Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE };
		for (double[] p : pts) {
			for (int k = 0; k < 3 && !Double.isNaN(p[k]); k++) {
				b[2 * k] = Math.min(b[2 * k], p[k]);
				b[2 * k + 1] = Math.max(b[2 * k + 1], p[k]);
			}
		}
		for (int k = 0; k < 6; k++) {
			box[k] = k % 2 == 0 ? Math.min(box[k], b[k]) : Math.max(box[k], b[k]);
		}
		noEmptyRange(b);
		ByteBuffer r;
		if (shpType % 10 == 1) {
			double[] p = pts.get(0);
			// A PointZ without its optional M, as readers take it for a measured point otherwise.
			r = ByteBuffer.allocate(z ? 28 : 20).order(ByteOrder.LITTLE_ENDIAN).putInt(shpType).putDouble(p[0]).putDouble(p[1]);
			if (z) {
				r.putDouble(p[2]);
			}
			return r.array();
		}
		r = ByteBuffer.allocate(44 + 4 * starts.size() + 16 * pts.size() + (z ? 16 + 8 * pts.size() : 0)).order(ByteOrder.LITTLE_ENDIAN);
		r.putInt(shpType).putDouble(b[0]).putDouble(b[2]).putDouble(b[1]).putDouble(b[3]);
		r.putInt(starts.size()).putInt(pts.size());
		for (int s : starts) {
			r.putInt(s);
		}
		for (double[] p : pts) {
			r.putDouble(p[0]).putDouble(p[1]);
		}
		if (z) {
			r.putDouble(b[4]).putDouble(b[5]);
			for (double[] p : pts) {
				r.putDouble(p[2]);
			}
		}
		return r.array();
	}

	private void writeDbf() throws IOException {
		FieldDescription[] fields = definition.getFieldsDesc();
		if (fields == null) {
			fields = new FieldDescription[0];
		}
		char[] types = new char[fields.length];
		int[] lengths = new int[fields.length];
		int[] decimals = new int[fields.length];
		int recordLength = 1;
		for (int i = 0; i < fields.length; i++) {
			int len = fields[i].getFieldLength();
			switch (fields[i].getFieldType()) {
			case Types.BOOLEAN:
			case Types.BIT:
				types[i] = 'L';
				lengths[i] = 1;
				break;
			case Types.DOUBLE: case Types.FLOAT: case Types.REAL: case Types.DECIMAL: case Types.NUMERIC:
			case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT: case Types.BIGINT:
				types[i] = 'N';
				lengths[i] = len <= 0 ? 20 : Math.min(len, 254);
				boolean integer = fields[i].getFieldType() == Types.INTEGER || fields[i].getFieldType() == Types.SMALLINT
						|| fields[i].getFieldType() == Types.TINYINT || fields[i].getFieldType() == Types.BIGINT;
				decimals[i] = integer ? 0 : Math.max(0, Math.min(fields[i].getFieldDecimalCount(), lengths[i] - 2));
				break;
			default:
				types[i] = 'C';
				lengths[i] = len <= 0 ? 254 : Math.min(len, 254);
			}
			recordLength += lengths[i];
		}
		int headerLength = 32 + 32 * fields.length + 1;
		ByteBuffer b = ByteBuffer.allocate(headerLength + recordLength * rows.size() + 1).order(ByteOrder.LITTLE_ENDIAN);
		LocalDate d = LocalDate.now();
		b.put((byte) 3).put((byte) (d.getYear() - 1900)).put((byte) d.getMonthValue()).put((byte) d.getDayOfMonth());
		b.putInt(rows.size()).putShort((short) headerLength).putShort((short) recordLength).position(32);
		for (int i = 0; i < fields.length; i++) {
			byte[] name = Arrays.copyOf(fields[i].getFieldName().getBytes(StandardCharsets.ISO_8859_1), 11);
			name[10] = 0;
			b.put(name).put((byte) types[i]).putInt(0).put((byte) lengths[i]).put((byte) decimals[i]).put(new byte[14]);
		}
		b.put((byte) 0x0D);
		for (DefaultFeature f : rows) {
			Value[] values = f.getAttributes();
			b.put((byte) ' ');
			for (int i = 0; i < fields.length; i++) {
				Value v = values != null && i < values.length ? values[i] : null;
				b.put(cell(types[i], lengths[i], decimals[i], v));
			}
		}
		b.put((byte) 0x1A);
		Files.write(sibling(".dbf").toPath(), b.array());
	}

	/** The bytes of one DBF cell: text left-aligned, numbers right-aligned, blank for no value. */
	private static byte[] cell(char type, int length, int decimals, Value v) {
		byte[] out = new byte[length];
		Arrays.fill(out, (byte) ' ');
		byte[] text;
		if (v == null) {
			return out;
		} else if (type == 'L') {
			boolean t = v instanceof BooleanValue ? ((BooleanValue) v).getValue() : Boolean.parseBoolean(v.toString());
			text = new byte[] { (byte) (t ? 'T' : 'F') };
		} else if (type == 'N') {
			double n;
			try {
				n = v instanceof NumericValue ? ((NumericValue) v).doubleValue() : Double.parseDouble(v.toString().trim());
			} catch (NumberFormatException e) {
				return out;
			}
			if (Double.isNaN(n) || Double.isInfinite(n)) {
				return out;
			}
			String s = null;
			for (int dec = decimals; dec >= 0 && (s == null || s.length() > length); dec--) {
				s = String.format(Locale.ROOT, "%." + dec + "f", n);
			}
			if (s.length() > length) {
				Arrays.fill(out, (byte) '*');
				return out;
			}
			text = s.getBytes(StandardCharsets.US_ASCII);
			System.arraycopy(text, 0, out, length - text.length, text.length);
			return out;
		} else {
			text = v.toString().getBytes(StandardCharsets.UTF_8);
			int cut = Math.min(length, text.length);
			while (cut < text.length && cut > 0 && (text[cut] & 0xC0) == 0x80) {
				cut--;
			}
			text = Arrays.copyOf(text, cut);
		}
		System.arraycopy(text, 0, out, 0, text.length);
		return out;
	}
}
