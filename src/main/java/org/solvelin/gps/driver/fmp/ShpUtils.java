/*
 * Creates new shapefile layers. Each typed helper fills a layer definition with no attribute
 * fields and passes it to the definition-based method, which writes the file through the
 * registered shape writer and then loads it back as a vector layer. Writer-loading and
 * BaseException failures return null rather than throwing.
 */
package org.solvelin.gps.driver.fmp;

import com.hardcode.driverManager.DriverLoadException;
import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.drivers.FieldDescription;
import com.iver.cit.solvelin.fmap.drivers.SHPLayerDefinition;
import com.iver.cit.solvelin.fmap.edition.writers.shp.ShpWriter;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.fmap.layers.LayerFactory;

import java.io.File;

import org.cresques.cts.IProjection;
import org.solvelin.exceptions.BaseException;

public class ShpUtils {

	/**
	 * initialize, preProcess and postProcess run in that order with no features written between
	 * them, so the file holds only what the definition describes. The layer is then opened under
	 * the file's name, with the definition's projection.
	 */
	public static FLyrVect createShp(File newShp, SHPLayerDefinition lyrDef){
    	ShpWriter writer;
		try {
			writer = (ShpWriter) LayerFactory.getWM().getWriter("Shape Writer");
		} catch (DriverLoadException e1) {
			// A missing writer yields null without a log entry, unlike the BaseException path
			// below.
			return null;
		}
		writer.setFile(newShp);
		try {
			writer.initialize(lyrDef);
			writer.preProcess();
			writer.postProcess();
			return (FLyrVect) LayerFactory.createLayer(newShp.getName(), "solveLin shp driver", newShp, lyrDef.getProjection());
		} catch (BaseException e) {
			PluginServices.getLogger().error(e);
			return null;
		}
	}
    
	
	
	
	public static FLyrVect createShp(File newShp, int layerType, IProjection proj){
		SHPLayerDefinition lyrDef = new SHPLayerDefinition();
		lyrDef.setFieldsDesc(new FieldDescription[0]);
		lyrDef.setFile(newShp);
		lyrDef.setName(newShp.getName());
		lyrDef.setShapeType(layerType);
		lyrDef.setProjection(proj);
		return createShp(newShp, lyrDef);
	}
    
    public static FLyrVect createPointShp(File newShp, IProjection proj){
    	return createShp(newShp, FShape.POINT, proj);
    }

    public static FLyrVect createMultiShp(File newShp, IProjection proj){
    	return createShp(newShp, FShape.MULTI, proj);
    	
    }
    public static FLyrVect createLineShp(File newShp, IProjection proj){
    	return createShp(newShp, FShape.LINE, proj);
    	
    }
    public static FLyrVect createPolygonShp(File newShp, IProjection proj){
    	return createShp(newShp, FShape.POLYGON, proj);
    	
    }
}
