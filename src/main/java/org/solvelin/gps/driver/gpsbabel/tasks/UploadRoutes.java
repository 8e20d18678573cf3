package org.solvelin.gps.driver.gpsbabel.tasks;

import com.hardcode.gdbms.engine.values.Value;
import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.core.FGeometry;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.core.IGeometry;
import com.iver.cit.solvelin.fmap.drivers.DriverIOException;
import com.iver.cit.solvelin.fmap.layers.FBitSet;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.fmap.layers.ReadableVectorial;
import com.iver.cit.solvelin.fmap.rendering.XmlBuilder;

import java.awt.geom.PathIterator;
import java.io.BufferedWriter;

import org.cresques.cts.ICoordTrans;
import org.solvelin.exceptions.BaseException;
import org.solvelin.gps.driver.gpsbabel.taskplanning.CancelledException;

/**
 * Uploads the contents of a GPX layer using GpsBabel's
 * native driver.
 * 
 * 
 */
public class UploadRoutes extends GpsBabelUploader {
	/**
	 * -r selects route mode. GPX is read from "-" (stdin) and written to the device at "usb:".
	 * getCmd returns this array.
	 */
	private String[] UPLOAD_ROUTES_CMD = {GPSBABEL_BIN, "-r", "-i", "gpx", "-f", "-", "-o", "garmin", "-F", "usb:"};
	private String[] UPLOAD_ROUTES_CMD_Magellan = {GPSBABEL_BIN, "-r", "-i", "gpx", "-f", "-", "-o", "magellan", "-F", "usb:"};
	private String[] UPLOAD_ROUTES_CMD_Delorme = {GPSBABEL_BIN, "-r", "-i", "gpx", "-f", "-", "-o", "delbin", "-F", "usb:"};
    private FLyrVect layer;
    private int[] mapping;
    private boolean uploadSelected;
    
    /**
     * Transforma una geometria, para luego escribirla en XML
     */
    private ICoordTrans ct = null;
	
	/**
	 * Tests arguments that are being passed to the execute
	 * task.
	 */
	private void validateInput() {
		// Runs inside writeGpxContent, so these checks happen after the gpsbabel process has
		// already started.
		if (layer == null) {
			throw new IllegalArgumentException("Layer argument cannot be null");
		}
		if (mapping == null ) {
			throw new IllegalArgumentException("GPSDriver mappedFieldIndices argument cannot be null");
		}
	}
	
    public String getName() {
        return "solveLin GPS Track uploader";
    }
    
    public String getID() {
    	return "solveLin GPS Track uploader";
    }

	protected String[] getCmd() {
		return UPLOAD_ROUTES_CMD;
	}

	/**
	 * All routes are built in one XmlBuilder and written in a single call, so nothing reaches the
	 * process until every feature is converted. The source is started here and must be stopped on
	 * every exit path: normal end, cancellation or error.
	 */
	protected void writeGpxContent(BufferedWriter writer)  throws CancelledException, Exception {
		validateInput();
		
		ReadableVectorial va = getLayer().getSource();
		try {
            va.start();
            FBitSet bitSet = getLayer().getRecordset().getSelection();
            XmlBuilder xmlbuilder = new XmlBuilder();
            // With an empty selection the whole layer is uploaded
            if (uploadSelected && bitSet.cardinality() != 0) {
                // A selection bit index addresses both the shape source and the recordset, so the
                // same i reads a feature's geometry and its attributes.
                for (int i=bitSet.nextSetBit(0); i>=0; i=bitSet.nextSetBit(i+1)) {
                	if (cancelled) {
            			throw new CancelledException(this);
            		}
                	IGeometry geom = va.getShape(i);
                	Value[] values = getLayer().getRecordset().getRow(i);
                    writeGpxRoute(xmlbuilder, geom, values);
                }
            } else {
                int rowCount = va.getShapeCount();
                for (int i=0; i < rowCount; i++) {
                	if (cancelled) {
            			throw new CancelledException(this);
            		}
                    IGeometry geom = va.getShape(i);
                    Value[] values = getLayer().getRecordset().getRow(i);
                    writeGpxRoute(xmlbuilder, geom, values);
                } 
            }
            
            if (cancelled) {
    			throw new CancelledException(this);
    		}
            
            writer.write(xmlbuilder.getXML());
            va.stop();
        } catch (CancelledException e) {
            // A cancellation is not logged as an error; the source is stopped once.
            va.stop();
            throw e;
        } catch (BaseException e) {
        	PluginServices.getLogger().error("", e);
            // The inner catch also catches the rethrown e itself, prints it and rethrows it. The
            // caller therefore gets the original exception unless stop() throws first.
            try {
                va.stop();
                throw e;
            } catch (Exception e1) {
                e1.printStackTrace();
                throw e1;
            }
        } catch (Exception e) {
        	PluginServices.getLogger().error("", e);
            try {
                va.stop();
                throw e;
            } catch (DriverIOException e1) {
                e1.printStackTrace();
                throw e1;
            }
        }
    }
	
    
    /**
     * Only geometries with the line flag are written; any other type is skipped without output.
     * Each vertex becomes an rtept named route name plus the segment counter. For example, route
     * "A" gives A0, A1, A2. With no mapped name field, the points are named "0", "1", and so on.
     */
    protected void writeGpxRoute(XmlBuilder xmlbuilder, IGeometry geom, Value[] values) throws CancelledException {
    	int geomType = geom.getGeometryType();
    	// 2: line geometry type flag
    	if ((geomType & FShape.LINE) == FShape.LINE) {
         	xmlbuilder.openTag("rte");

         	// Intentamos escribir el nombre de la ruta
         	Value value = null;
         	String routeName = "";
         	// mapping[0] is the layer field index used for the route name; -1 means no name field.
         	if (getMapping()[0] != -1) {
					value = values[getMapping()[0]];
					routeName = value.toString();
					xmlbuilder.writeTag("name", routeName);
			}

            // A copy of the geometry is first taken from the layer's CRS to the GPS CRS by ct.
            if (ct != null) {
                geom = geom.cloneGeometry();
                geom.reProject(ct);
            }
            // With a null transform, coordinates are used as stored. segment[0] (x) is written as
            // lon and segment[1] (y) as lat.
            PathIterator iterator = geom.getPathIterator(null);
            double segment[] = new double[6];
            double firstPointInSegment[] = new double[6];

            /*
             * Obtenemos info adicional sobre coordenada Z si hubiese.
             */
            int counter = 0;
            // zs is indexed by counter, which advances once per path segment, including SEG_CLOSE.
            double zs[] = null;
            // 0x200: geometry with Z coordinates
            if ((geomType & FShape.Z) == FShape.Z) {
                if (geom instanceof FGeometry) {
                    FGeometry g3d = (FGeometry) geom;
                    zs = g3d.getZs();
                }
            }
            while (!iterator.isDone()) {
            	if (cancelled) {
        			throw new CancelledException(this);
        		}
                int segmentType = iterator.currentSegment(segment);

                if (segmentType == PathIterator.SEG_MOVETO) {
                 	xmlbuilder.openTag("rtept", "lat", new Double(segment[1]).toString(),"lon", new Double(segment[0]).toString());

                 	// Escribimos la Z si hay información.
                	if (zs != null) {
                		xmlbuilder.writeTag( "ele", new Double(zs[counter]).toString() );
                    }
                	xmlbuilder.writeTag("name", routeName + counter);
                 	xmlbuilder.closeTag();
                    // Saves this subpath's start point for a later SEG_CLOSE, which carries no
                    // coordinates of its own.
                    System.arraycopy(segment,0, firstPointInSegment, 0, firstPointInSegment.length);
                } else if (segmentType == PathIterator.SEG_LINETO) {
                 	xmlbuilder.openTag("rtept", "lat", new Double(segment[1]).toString(),"lon", new Double(segment[0]).toString());

                 	// Escribimos la Z si hay información.
                	if (zs != null) {
                		xmlbuilder.writeTag( "ele", new Double(zs[counter]).toString() );
                    }
                	xmlbuilder.writeTag("name", routeName + counter);
                 	xmlbuilder.closeTag();
                } else if (segmentType == PathIterator.SEG_CLOSE) {
                 	// Repeats the subpath's first point so that a closed ring ends where it
                 	// started.
                 	xmlbuilder.openTag("rtept", "lat", new Double(firstPointInSegment[1]).toString(),"lon", new Double(firstPointInSegment[0]).toString());
                 	// Escribimos la Z si hay información.
                	if (zs != null) {
                		xmlbuilder.writeTag( "ele", new Double(zs[counter]).toString() );
                    }
                	xmlbuilder.writeTag("name", routeName + counter);
                 	xmlbuilder.closeTag();
                }
                iterator.next();
                counter++;
            }
         	xmlbuilder.closeTag();
        }
     }

    public void setCt(ICoordTrans ct) {
         this.ct = ct;
     }
     
     public ICoordTrans getCt() {
         return ct;
     }
	
	
	/**
	 * Sets the mapping object, indicating how layer fields
	 * are related to GPX fields.
	 * 
	 * @param mapping
	 */
	public void setMapping(int[] mapping) {
		this.mapping = mapping;
	}

	/**
	 * Returns the mapping object, indicating how layer fields
	 * are related to GPX fields.
	 * 
	 * @return
	 */
	public int[] getMapping() {
		return mapping;
	}


	/**
	 * Indicates that only selected elements from the layer
     * must be uploaded
	 * @param uploadSelected
	 */
	public void setUploadSelected(boolean uploadSelected) {
		this.uploadSelected = uploadSelected;
	}
	
	/**
	 * Indicates whether only selected elements from the layer are
     * being uploaded
     * 
	 * @return
	 */
	public boolean getUploadSelected() {
		return uploadSelected;
	}

	
	/**
	 * Sets the layer to extract information from
	 * 
	 * @param layer the layer
	 */
	public void setLayer(FLyrVect layer) {
		this.layer = layer;
	}

	/**
	 * Returns the layer to extract information from
	 * 
	 * @return the layer
	 */
	public FLyrVect getLayer() {
		return layer;
	}	
}
