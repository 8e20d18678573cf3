/* Stand-in for the solveLin host's shapefile driver (fmap, not served by any registry): reads what LayerFactory needs. */
package com.iver.cit.solvelin.fmap.layers;

import com.hardcode.gdbms.engine.values.Value;
import com.hardcode.gdbms.engine.values.ValueFactory;
import com.iver.cit.solvelin.fmap.core.DefaultFeature;
import com.iver.cit.solvelin.fmap.core.FGeometry;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.GeneralPathX;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.drivers.DriverIOException;
import com.iver.cit.solvelin.fmap.drivers.FieldDescription;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads a shapefile: points, polylines and polygons (with Z or M or neither) from the .shp and
 * C, N, F and L columns (others as text) from the .dbf, in the .cpg's encoding or ISO-8859-1.
 */
class ShpReader {
	/** FShape type of the layer; a file of null shapes (type 0) is a MULTI layer. */
	int shapeType;
	FieldDescription[] fields;
	final List<DefaultFeature> features = new ArrayList<DefaultFeature>();

	ShpReader(File shp) throws DriverIOException {
		try {
			List<IGeometry> geoms = readShp(ByteBuffer.wrap(Files.readAllBytes(shp.toPath())));
			File cpg = sibling(shp, ".cpg");
			Charset cs = StandardCharsets.ISO_8859_1;
			if (cpg.exists()) {
				try {
					cs = Charset.forName(new String(Files.readAllBytes(cpg.toPath()), StandardCharsets.US_ASCII).trim());
				} catch (IllegalArgumentException e) {
					// unknown encoding name: keep ISO-8859-1
				}
			}
			List<Value[]> rows = readDbf(ByteBuffer.wrap(Files.readAllBytes(sibling(shp, ".dbf").toPath())), cs);
			if (rows.size() != geoms.size()) {
				throw new IOException(geoms.size() + " shapes but " + rows.size() + " rows");
			}
			for (int i = 0; i < geoms.size(); i++) {
				features.add(new DefaultFeature(geoms.get(i), rows.get(i), Integer.toString(i)));
			}
		} catch (IOException | RuntimeException e) {
			throw new DriverIOException("Cannot read shapefile " + shp, e);
		}
	}

	/** The file beside shp with the other extension, in lower or upper case. */
	static File sibling(File shp, String ext) {
		String p = shp.getPath();
		int dot = p.lastIndexOf('.');
		String base = dot > p.lastIndexOf(File.separatorChar) ? p.substring(0, dot) : p;
		File f = new File(base + ext);
		return f.exists() ? f : new File(base + ext.toUpperCase());
	}

	private List<IGeometry> readShp(ByteBuffer b) throws IOException {
		if (b.order(ByteOrder.BIG_ENDIAN).getInt(0) != 9994) {
			throw new IOException("Not a .shp file");
		}
		int end = Math.min(b.limit(), b.getInt(24) * 2);
		int type = b.order(ByteOrder.LITTLE_ENDIAN).getInt(32);
		switch (type > 28 ? -1 : type % 10) {
		case 0: shapeType = FShape.MULTI; break;
		case 1: shapeType = FShape.POINT; break;
		case 3: shapeType = FShape.LINE; break;
		case 5: shapeType = FShape.POLYGON; break;
		default: throw new IOException("Unsupported shape type " + type);
		}
		List<IGeometry> geoms = new ArrayList<IGeometry>();
		for (int pos = 100; pos + 8 <= end; ) {
			int length = b.order(ByteOrder.BIG_ENDIAN).getInt(pos + 4) * 2;
			geoms.add(readShape(b.order(ByteOrder.LITTLE_ENDIAN), pos + 8));
			pos += 8 + length;
		}
		return geoms;
	}

	/** The shape whose record content starts at c. */
	private static IGeometry readShape(ByteBuffer b, int c) throws IOException {
		int type = b.getInt(c);
		boolean z = type / 10 == 1;
		GeneralPathX path = new GeneralPathX();
		switch (type > 28 ? -1 : type % 10) {
		case 0:
			return null;
		case 1:
			path.moveTo(b.getDouble(c + 4), b.getDouble(c + 12));
			return new FGeometry(FShape.POINT, path, z ? new double[] { b.getDouble(c + 20) } : null);
		case 3:
		case 5:
			int numParts = b.getInt(c + 36);
			int numPoints = b.getInt(c + 40);
			int pts = c + 44 + 4 * numParts;
			int part = 0;
			for (int i = 0; i < numPoints; i++) {
				double x = b.getDouble(pts + 16 * i);
				double y = b.getDouble(pts + 16 * i + 8);
				if (part < numParts && b.getInt(c + 44 + 4 * part) == i) {
					path.moveTo(x, y);
					part++;
				} else {
					path.lineTo(x, y);
				}
			}
			double[] zs = null;
			if (z) {
				zs = new double[numPoints];
				for (int i = 0; i < numPoints; i++) {
					zs[i] = b.getDouble(pts + 16 * numPoints + 16 + 8 * i);
				}
			}
			return new FGeometry(type % 10 == 3 ? FShape.LINE : FShape.POLYGON, path, zs);
		default:
			throw new IOException("Unsupported shape type " + type);
		}
	}

	private List<Value[]> readDbf(ByteBuffer b, Charset cs) {
		b.order(ByteOrder.LITTLE_ENDIAN);
		int numRecords = b.getInt(4);
		int headerLength = b.getShort(8) & 0xFFFF;
		int recordLength = b.getShort(10) & 0xFFFF;
		List<FieldDescription> fs = new ArrayList<FieldDescription>();
		List<Character> dbfTypes = new ArrayList<Character>();
		for (int pos = 32; pos + 32 <= headerLength && b.get(pos) != 0x0D; pos += 32) {
			int n = 0;
			while (n < 11 && b.get(pos + n) != 0) {
				n++;
			}
			FieldDescription f = new FieldDescription();
			f.setFieldName(new String(b.array(), pos, n, StandardCharsets.ISO_8859_1));
			char t = (char) b.get(pos + 11);
			f.setFieldLength(b.get(pos + 16) & 0xFF);
			f.setFieldDecimalCount(b.get(pos + 17) & 0xFF);
			if (t == 'C') {
				f.setFieldType(Types.VARCHAR);
			} else if (t == 'N' || t == 'F') {
				f.setFieldType(f.getFieldDecimalCount() == 0 && f.getFieldLength() < 10 ? Types.INTEGER : Types.DOUBLE);
			} else if (t == 'L') {
				f.setFieldType(Types.BOOLEAN);
			} else {
				f.setFieldType(Types.VARCHAR);
			}
			fs.add(f);
			dbfTypes.add(t);
		}
		fields = fs.toArray(new FieldDescription[fs.size()]);
		List<Value[]> rows = new ArrayList<Value[]>();
		for (int r = 0; r < numRecords; r++) {
			int pos = headerLength + r * recordLength + 1;
			Value[] row = new Value[fields.length];
			for (int i = 0; i < fields.length; i++) {
				int len = fields[i].getFieldLength();
				String text = new String(b.array(), pos, len, dbfTypes.get(i) == 'C' ? cs : StandardCharsets.ISO_8859_1);
				row[i] = value(fields[i].getFieldType(), text);
				pos += len;
			}
			rows.add(row);
		}
		return rows;
	}

	/** A blank or unreadable number is NaN (0 for integers). */
	private static Value value(int type, String text) {
		String t = text.trim();
		try {
			switch (type) {
			case Types.INTEGER:
				return ValueFactory.createValue(t.isEmpty() ? 0 : Integer.parseInt(t));
			case Types.DOUBLE:
				return ValueFactory.createValue(t.isEmpty() ? Double.NaN : Double.parseDouble(t));
			case Types.BOOLEAN:
				return ValueFactory.createValue(t.length() > 0 && "TtYy".indexOf(t.charAt(0)) >= 0);
			default:
				return ValueFactory.createValue(text.replaceAll("[\\s\\x00]+$", ""));
			}
		} catch (NumberFormatException e) {
			return type == Types.INTEGER ? ValueFactory.createValue(0) : ValueFactory.createValue(Double.NaN);
		}
	}
}
