package org.solvelin.gps.driver.writer;

import com.hardcode.gdbms.engine.values.Value;
import com.iver.cit.solvelin.fmap.core.FGeometry;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.layers.FBitSet;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.fmap.layers.ReadableVectorial;

import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import org.cresques.cts.ICoordTrans;
import org.dinopolis.gpstool.gpsinput.GPSRoute;
import org.dinopolis.gpstool.gpsinput.GPSRouteImpl;
import org.dinopolis.gpstool.gpsinput.GPSTrack;
import org.dinopolis.gpstool.gpsinput.GPSTrackImpl;
import org.dinopolis.gpstool.gpsinput.GPSWaypoint;
import org.dinopolis.gpstool.gpsinput.GPSWaypointImpl;
import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.taskplanning.GPSTaskObserver;

/**
 * Reads the features of a vector layer into GPS waypoints, tracks or routes and hands them to
 * GPSDriver's upload requests. Point geometries give one waypoint per vertex; line geometries
 * give one track or route each, through all their parts. Each geometry is first transformed with
 * the coordinate transformation, when there is one; x is written as longitude, y as latitude and
 * Z, when the geometry has it, as altitude.
 */
public class GPSAbstractUploader {

	private FLyrVect layer;
	/** Layer field of each GPX field: 0 name, 1 comment; -1 (or missing) for none. */
	private int[] mapping;
	/** Only the selected features, when the selection is not empty. */
	private boolean uploadSelected;
	private ICoordTrans ct;

	/**
	 * @param layer Layer to read.
	 * @param ct Transformation from the layer's CRS to the GPS CRS, or null.
	 * @param mapping Layer field of each GPX field (0 name, 1 comment), -1 for none; may be null.
	 * @param uploadSelected Read only the selected features.
	 */
	public GPSAbstractUploader(FLyrVect layer, ICoordTrans ct, int[] mapping, boolean uploadSelected) {
		this.layer = layer;
		this.ct = ct;
		this.mapping = mapping;
		this.uploadSelected = uploadSelected;
	}

	/**
	 * Queues the upload of the layer's points as waypoints.
	 * @return The number of waypoints handed to the driver (none are when it is 0).
	 */
	public int uploadWaypoints(GPSDriver gps, GPSTaskObserver observer) throws Exception {
		List<GPSWaypoint> waypoints = readWaypoints();
		if (!waypoints.isEmpty()) {
			gps.uploadWaypoints(waypoints, observer);
		}
		return waypoints.size();
	}

	/**
	 * Queues the upload of the layer's lines as tracks.
	 * @return The number of tracks handed to the driver (none are when it is 0).
	 */
	public int uploadTracks(GPSDriver gps, GPSTaskObserver observer) throws Exception {
		ArrayList<GPSTrack> tracks = readTracks();
		if (!tracks.isEmpty()) {
			gps.uploadTracks(tracks, observer);
		}
		return tracks.size();
	}

	/**
	 * Queues the upload of the layer's lines as routes.
	 * @return The number of routes handed to the driver (none are when it is 0).
	 */
	public int uploadRoutes(GPSDriver gps, GPSTaskObserver observer) throws Exception {
		ArrayList<GPSRoute> routes = readRoutes();
		if (!routes.isEmpty()) {
			gps.uploadRoutes(routes, observer);
		}
		return routes.size();
	}

	/**
	 * One waypoint per vertex of the point features, named from the name field, or by its
	 * number in the upload when no name field is mapped.
	 */
	public List<GPSWaypoint> readWaypoints() throws Exception {
		List<GPSWaypoint> result = new ArrayList<GPSWaypoint>();
		List<IGeometry> geoms = new ArrayList<IGeometry>();
		List<Value[]> rows = new ArrayList<Value[]>();
		readFeatures(geoms, rows);
		for (int i = 0; i < geoms.size(); i++) {
			// 1: point geometry type flag
			if ((geoms.get(i).getGeometryType() & FShape.POINT) != FShape.POINT) {
				continue;
			}
			String name = getMapped(rows.get(i), 0);
			String comment = getMapped(rows.get(i), 1);
			for (GPSWaypointImpl w : getVertices(geoms.get(i))) {
				w.setIdentification(name != null ? name : String.valueOf(result.size()));
				w.setComment(comment);
				result.add(w);
			}
		}
		return result;
	}

	/** One track per line feature. */
	public ArrayList<GPSTrack> readTracks() throws Exception {
		ArrayList<GPSTrack> result = new ArrayList<GPSTrack>();
		for (GPSRoute r : readLines(true)) {
			result.add((GPSTrack) r);
		}
		return result;
	}

	/**
	 * One route per line feature; its points are named after the route and their number, e.g.
	 * A0, A1, A2 for route A.
	 */
	public ArrayList<GPSRoute> readRoutes() throws Exception {
		return readLines(false);
	}

	private ArrayList<GPSRoute> readLines(boolean tracks) throws Exception {
		ArrayList<GPSRoute> result = new ArrayList<GPSRoute>();
		List<IGeometry> geoms = new ArrayList<IGeometry>();
		List<Value[]> rows = new ArrayList<Value[]>();
		readFeatures(geoms, rows);
		for (int i = 0; i < geoms.size(); i++) {
			// 2: line geometry type flag
			if ((geoms.get(i).getGeometryType() & FShape.LINE) != FShape.LINE) {
				continue;
			}
			String name = getMapped(rows.get(i), 0);
			if (name == null) {
				name = String.valueOf(result.size());
			}
			List<GPSWaypointImpl> points = getVertices(geoms.get(i));
			if (tracks) {
				GPSTrackImpl track = new GPSTrackImpl();
				track.setIdentification(name);
				track.setComment(getMapped(rows.get(i), 1));
				for (GPSWaypointImpl w : points) {
					track.addWaypoint(w);
				}
				result.add(track);
			} else {
				GPSRouteImpl route = new GPSRouteImpl();
				route.setIdentification(name);
				route.setComment(getMapped(rows.get(i), 1));
				for (int j = 0; j < points.size(); j++) {
					points.get(j).setIdentification(name + j);
					route.addWaypoint(points.get(j));
				}
				result.add(route);
			}
		}
		return result;
	}

	/**
	 * Fills geoms and rows with the features to upload, at the same index: the selected ones when
	 * asked and the selection is not empty, else all. Geometries are transformed copies.
	 */
	private void readFeatures(List<IGeometry> geoms, List<Value[]> rows) throws Exception {
		ReadableVectorial va = layer.getSource();
		va.start();
		try {
			FBitSet bitSet = layer.getRecordset().getSelection();
			if (uploadSelected && bitSet.cardinality() != 0) {
				for (int i = bitSet.nextSetBit(0); i >= 0; i = bitSet.nextSetBit(i + 1)) {
					readFeature(va, i, geoms, rows);
				}
			} else {
				int count = va.getShapeCount();
				for (int i = 0; i < count; i++) {
					readFeature(va, i, geoms, rows);
				}
			}
		} finally {
			va.stop();
		}
	}

	private void readFeature(ReadableVectorial va, int i, List<IGeometry> geoms, List<Value[]> rows) throws Exception {
		IGeometry geom = va.getShape(i);
		if (geom == null) {
			return;
		}
		if (ct != null) {
			geom = geom.cloneGeometry();
			geom.reProject(ct);
		}
		geoms.add(geom);
		rows.add(layer.getRecordset().getRow(i));
	}

	/**
	 * The text of the layer field mapped to the GPX field, or null when none is mapped.
	 */
	private String getMapped(Value[] row, int gpxField) {
		if (mapping == null || mapping.length <= gpxField || mapping[gpxField] < 0
				|| mapping[gpxField] >= row.length || row[mapping[gpxField]] == null) {
			return null;
		}
		return row[mapping[gpxField]].toString();
	}

	/**
	 * One waypoint per vertex of all the parts of the geometry (a closed part repeats its first
	 * vertex at its end), with the altitude from Z when the geometry has it.
	 */
	private List<GPSWaypointImpl> getVertices(IGeometry geom) {
		List<GPSWaypointImpl> result = new ArrayList<GPSWaypointImpl>();
		double[] zs = null;
		// 0x200: geometry with Z coordinates
		if ((geom.getGeometryType() & FShape.Z) == FShape.Z && geom instanceof FGeometry) {
			zs = ((FGeometry) geom).getZs();
		}
		PathIterator iterator = geom.getPathIterator(null);
		double[] segment = new double[6];
		double[] first = new double[2];
		int counter = 0;
		while (!iterator.isDone()) {
			int type = iterator.currentSegment(segment);
			if (type == PathIterator.SEG_MOVETO) {
				first[0] = segment[0];
				first[1] = segment[1];
			} else if (type == PathIterator.SEG_CLOSE) {
				segment[0] = first[0];
				segment[1] = first[1];
			}
			GPSWaypointImpl w = new GPSWaypointImpl();
			w.setLongitude(segment[0]);
			w.setLatitude(segment[1]);
			if (zs != null && counter < zs.length) {
				w.setAltitude(zs[counter]);
			}
			result.add(w);
			iterator.next();
			counter++;
		}
		return result;
	}
}
