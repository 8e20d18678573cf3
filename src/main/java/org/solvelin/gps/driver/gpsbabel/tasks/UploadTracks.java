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
public class UploadTracks extends GpsBabelUploader {
	/**
	 * -t selects track mode. GPX is read from "-" (stdin) and written to the device at "usb:".
	 * getCmd returns this array.
	 */
	private String[] UPLOAD_TRACKS_CMD = {GPSBABEL_BIN, "-t", "-i", "gpx", "-f", "-", "-o", "garmin", "-F", "usb:"};
	private String[] UPLOAD_TRACKS_CMD_Magellan = {GPSBABEL_BIN, "-t", "-i", "gpx", "-f", "-", "-o", "magellan", "-F", "usb:"};
	private String[] UPLOAD_TRACKS_CMD_Delorme = {GPSBABEL_BIN, "-r", "-i", "gpx", "-f", "-", "-o", "delbin", "-F", "usb:"};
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
		return UPLOAD_TRACKS_CMD;
	}

	/**
	 * All tracks are built in one XmlBuilder and written in a single call, so nothing reaches the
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
                    writeGpxTrack(xmlbuilder, geom, values);
                }
            } else {
                int rowCount = va.getShapeCount();
                for (int i=0; i < rowCount; i++) {
                	if (cancelled) {
            			throw new CancelledException(this);
            		}
                    IGeometry geom = va.getShape(i);
                    Value[] values = getLayer().getRecordset().getRow(i);
                    writeGpxTrack(xmlbuilder, geom, values);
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
     * Only geometries with the line flag are written; others produce no output. Each line feature
     * becomes one trk, and each MOVETO starts a new trkseg. For example, a two-part line gives one
     * trk holding two trksegs.
     */
    protected void writeGpxTrack(XmlBuilder xmlbuilder, IGeometry geom, Value[] values) throws CancelledException {
    	
    	int geomType = geom.getGeometryType();
    	// 2: line geometry type flag
    	if ((geomType & FShape.LINE) == FShape.LINE) {
         	xmlbuilder.openTag("trk");

         	// Intentamos escribir el nombre de la ruta
         	Value value = null;
         	// mapping[0] is the layer field index used for the track name; -1 means the trk has no
         	// name.
         	if (getMapping()[0] != -1) {
					value = values[getMapping()[0]];
					xmlbuilder.writeTag("name", value.toString());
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
            boolean firstSegment = true;

            double firstPointInSegment[] = new double[6];

            /*
             * Obtenemos info adicional sobre
             * coordenada Z si hubiese.
             */
            int counter = 0;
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
                    // No trkseg is open before the first subpath, so there is nothing to close.
                    // Later MOVETOs close the previous trkseg first.
                    if (firstSegment) {
                        firstSegment = false;
                    } else {
                        xmlbuilder.closeTag();	// Cerrar cabecera trackseg.
                    }
                    xmlbuilder.openTag("trkseg");   // Abrir cabecera trackseg.

                 	xmlbuilder.openTag("trkpt", "lat", new Double(segment[1]).toString(),"lon", new Double(segment[0]).toString());

                 	// Escribimos la Z si hay información.
                	if (zs != null) {
                   		xmlbuilder.writeTag( "ele", new Double(zs[counter]).toString() );
                    	// counter advances only when Z values exist, once per written point.
                    	// zs[counter] therefore follows the written points, including the repeated
                    	// closing point.
                    	counter++;
                    }
                 	xmlbuilder.closeTag();
                    // Saves this subpath's start point for a later SEG_CLOSE, which carries no
                    // coordinates of its own.
                    System.arraycopy(segment,0, firstPointInSegment,0,firstPointInSegment.length);
                } else if (segmentType == PathIterator.SEG_LINETO) {
                 	xmlbuilder.openTag("trkpt", "lat", new Double(segment[1]).toString(),"lon", new Double(segment[0]).toString());

                 	// Escribimos la Z si hay información.
                	if (zs != null) {
                		xmlbuilder.writeTag( "ele", new Double(zs[counter]).toString() );
                    	counter++;
                    }
                 	xmlbuilder.closeTag();
                } else if (segmentType == PathIterator.SEG_CLOSE) {
                 	// Repeats the subpath's first point so that a closed ring ends where it
                 	// started.
                 	xmlbuilder.openTag("trkpt", "lat", new Double(firstPointInSegment[1]).toString(),"lon", new Double(firstPointInSegment[0]).toString());

                 	// Escribimos la Z si hay información.
                	if (zs != null) {
                		xmlbuilder.writeTag( "ele", new Double(zs[counter]).toString() );
                    	counter++;
                    }
                 	xmlbuilder.closeTag();
                }
                iterator.next();
            }
            // Closes the last open trkseg; the next closeTag closes the trk.
            xmlbuilder.closeTag();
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
