/*
 * Draws the current GPS fix as a point on each map view whose pointer has been switched on. The
 * views table maps every View registered by isVisible to its on/off state. execute flips the
 * active view's entry and keeps this object registered as a GPSDriver location listener while at
 * least one view is on. Each locationChangedEvent clears the graphics layer of every known view.
 * For each view that is on, it projects the fix from EPSG:4326 into the view's projection and
 * draws it. isVisible adds the entry for a view, which execute then reads.
 */
package org.solvelin.gps;

import com.iver.andami.PluginServices;
import com.iver.andami.plugins.Extension;
import com.iver.cit.solvelin.fmap.MapControl;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.core.ShapeFactory;
import com.iver.cit.solvelin.fmap.core.v02.FSymbol;
import com.iver.cit.solvelin.fmap.crs.CRSFactory;
import com.iver.cit.solvelin.fmap.layers.GraphicLayer;
import com.iver.cit.solvelin.fmap.rendering.FGraphic;
import com.iver.cit.solvelin.project.documents.view.gui.View;

import java.awt.Color;
import java.awt.geom.Point2D;
import java.util.Hashtable;

import org.cresques.cts.ICoordTrans;
import org.cresques.cts.IProjection;
import org.dinopolis.gpstool.gpsinput.GPSPosition;
import org.solvelin.gps.crs.CrsTransformationFactory;
import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.driver.listeners.LocationChangedListener;

public class GPSPointerExtension extends Extension implements LocationChangedListener {
        /**
         * Per-view pointer state: isVisible adds entries as false, execute flips them, and nothing
         * here ever removes one.
         */
        private Hashtable<View, Boolean> views = new Hashtable<View, Boolean>();
        /**
         * Public and static, so one symbol serves every view; initialize sets it, and
         * getGPSPointerSymbol fills it if still null.
         */
        public static FSymbol gpsPointerSymbol;

        public void execute(String actionCommand) {
                if ("GPS_POINTER_TOOL".equals(actionCommand)) {
                        View v = ((View) PluginServices.getMDIManager().getActiveWindow());
                        MapControl mc = v.getMapControl();
                        GraphicLayer gl = mc.getMapContext().getGraphicsLayer();
                        // Clearing first removes any pointer already drawn, whichever way the
                        // toggle goes.
                        gl.clearAllGraphics();
                        // The new state is the inverse of the stored one; for example, a view
                        // stored as false becomes true and starts listening.
                        boolean switchFlag = !views.get(v);
                        if (switchFlag) {
                                GPSDriver.getInstance().addLocationListener(this);
                                // If the driver already has a position it is drawn at once rather
                                // than waiting for the next fix; oldPosition is passed as null
                                // since locationChangedEvent does not read it.
                                GPSPosition p = GPSDriver.getInstance().getPosition();
                                if (p != null) {
                                        locationChangedEvent(p, null);
                                }
                        }
                        else {
                                // The listener is shared: it stays while another view has the
                                // pointer on.
                                views.put(v, false);
                                // The off state must be stored before this test, or containsValue
                                // would still count this view as on.
                                if (!views.containsValue(true))
                                        GPSDriver.getInstance().removeLocationListener(this);
                                // No fix comes any more, so the cleared layer is drawn now.
                                mc.drawGraphics();
                        }
                        // Stores the new state for both branches; in the off branch it repeats the
                        // false already put above.
                        views.put(v, switchFlag);
                }
        }

        public void initialize() {
                // Builds the same size-5 red point symbol as the lazy getter, so it exists before
                // any fix arrives.
                FSymbol arrow = new FSymbol(FShape.POINT);
                arrow.setSize(5);
                arrow.setColor(java.awt.Color.red);

                gpsPointerSymbol = arrow;
        }

        public boolean isEnabled() {
                return true;
        }

        public boolean isVisible() {
                // Visible only with a ready driver and an active View; this is also the only place
                // views are registered in the table.
                if (GPSDriver.getInstance().isReady() && (PluginServices.getMDIManager().getActiveWindow() instanceof View)){
                        final View v = ((View) PluginServices.getMDIManager().getActiveWindow());
                        if (!views.containsKey(v)) {
                                views.put(v, false);
                        }
                        return true;
                }
                return false;
        }

        public void locationChangedEvent(GPSPosition newPosition, GPSPosition oldPosition) {
                int idSymbol = 0;

                // x is longitude and y is latitude, the axis order fed to the EPSG:4326
                // transformation below.
                Point2D pos = new Point2D.Double(newPosition.getLongitude(), newPosition.getLatitude());
                Point2D dest = new Point2D.Double();
                // Every known view's graphics layer is cleared on each fix, including views
                // switched off, so only views that are on show a point afterwards.
                for (View v : views.keySet()) {
                	MapControl mc = v.getMapControl();
                        GraphicLayer gl = mc.getMapContext().getGraphicsLayer();
                        gl.clearAllGraphics();
                        if (views.get(v)) {
                                // The graphic below is created with idSymbol, which is always 0
                                // here.
                                gl.addSymbol(getGPSPointerSymbol());
                                IProjection fromCRS = CRSFactory.getCRS("EPSG:4326");
								// The transformation is rebuilt on every fix for every view that
								// is on, from WGS84 degrees to that view's projection.
								ICoordTrans ct = CrsTransformationFactory.getSensibleTransformation(fromCRS, v.getProjection());
								dest = ct.convert(pos, null);
        			    	    	IGeometry geom = ShapeFactory.createPoint2D(dest.getX(), dest.getY());
                    			FGraphic theGraphic = new FGraphic(geom, idSymbol);
                    			gl.addGraphic(theGraphic);
                    			// Only views that are on are redrawn here; a view's cleared layer
                    			// is otherwise not redrawn, which is why execute draws after
                    			// switching a view off.
                    			mc.drawGraphics();
                        }
                }
        }
        /**
         * Builds the pointer symbol if initialize has not run. On every call, the description is
         * reset to the translated "current_gps_location" text, looked up under GPSExtension.
         */
        public static FSymbol getGPSPointerSymbol() {
		if (gpsPointerSymbol == null) {
		        FSymbol arrow = new FSymbol(FShape.POINT);
		        arrow.setSize(5);
		        arrow.setColor(java.awt.Color.red);

	        	gpsPointerSymbol = arrow;
		}
                gpsPointerSymbol.setDescription(PluginServices.getText(GPSExtension.class, "current_gps_location"));
		return gpsPointerSymbol;
	}
}
