package org.solvelin.gps.driver.gpsbabel;

import com.iver.andami.PluginServices;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Vector;

import org.cresques.cts.ICoordTrans;
import org.dinopolis.gpstool.gpsinput.GPSRoute;
import org.solvelin.gps.driver.device.GPSUploadRoutes;
import org.solvelin.gps.driver.gpsbabel.taskplanning.SequencialQueue;
import org.solvelin.gps.driver.gpsbabel.taskplanning.Task;
import org.solvelin.gps.driver.gpsbabel.taskplanning.TaskObserver;
import org.solvelin.gps.driver.gpsbabel.tasks.DownloadRoutes;
import org.solvelin.gps.driver.gpsbabel.tasks.DownloadTracks;
import org.solvelin.gps.driver.gpsbabel.tasks.DownloadWaypoints;
import org.solvelin.gps.driver.gpsbabel.tasks.UploadRoutes;
import org.solvelin.gps.driver.gpsbabel.tasks.UploadTracks;
import org.solvelin.gps.driver.gpsbabel.tasks.UploadWaypoints;
import org.solvelin.gps.taskplanning.GPSTask;
import org.solvelin.gps.taskplanning.GPSTaskObserver;

/**
 * GpsBabel driver.
 */
public class GpsBabelDriver {

	/** Name of the protocols supported. */
    private static final String[] protocolName = {"Garmin USB", "Magellan", "Delorme"};
    
    /** A GpsBabelDriver instance. */
    private static GpsBabelDriver drv = null;
    
    /** gpsbabel binary to exec. */
	private static final String GPSBABEL_BIN = "C:\\Archivos de programa\\GPSBabel\\gpsbabel.exe";

	/** gpsbabel download routes input arguments. */
	private static final String[] DWNLD_ROUTES_OPTIONS = {GPSBABEL_BIN, ""};

	/** gpsbabel upload waypoints input arguments. */
	private static final String[] UPLD_WAYPOINTS_OPTIONS = {GPSBABEL_BIN, ""};
	
	/** gpsbabel upload tracks input arguments. */
	private static final String[] UPLD_TRACKS_OPTIONS = {GPSBABEL_BIN, ""};

	/** gpsbabel upload routes input arguments. */
	private static final String[] UPLD_ROUTES_OPTIONS = {GPSBABEL_BIN, ""};
	
	/**
	 * Kept per driver instance.
	 */
	private Vector<GPSTaskObserver> observers=new Vector<GPSTaskObserver>();
	
	/**
	 * Every download and upload is enqueued here, so all transfers share the one queue thread
	 * started in the constructor.
	 */
	private SequencialQueue babelQueue=new SequencialQueue();
	

    /**
     * Builds a GpsBabelDriver object.
     */
    public GpsBabelDriver() {
    	// start the queue thread
    	babelQueue.start();
    }

    /**
     * Get the name of the protocols supported.
     *
     * @return An array of strings with protocol names.
     */
    public static String[] getProtocolName() {
        // Returns the internal array itself, so a caller that changes an element changes it for
        // every later caller.
        return protocolName;
    }

    /**
     * Get an instance to a GpsBabelDriver.
     * @return  An instance to a GpsBabelDriver.
     */
    public static GpsBabelDriver getInstance(){
        // Created on first use; that first call also starts the queue thread.
        if (drv == null){
            drv = new GpsBabelDriver();
        }
        return drv;
    }

    /**
     * Runs a gpsbabel native command.
     *
     * @param cmd Command and its arguments.
     * @return The started process.
     * @throws IOException
     */
    private Process execGpsBabelCmd(String[] cmd)
        throws IOException {
        try {
            StringBuffer command = new StringBuffer();

            // The command is joined with spaces only for the debug log; exec receives the array,
            // so each argument keeps its boundaries even if it contains spaces.
            for (int i = 0; i < cmd.length; i++) {
                command.append(cmd[i]);
                command.append(" ");
            }

            PluginServices.getLogger().debug("Executing native command: " +
                                             command.toString());

            return Runtime.getRuntime().exec(cmd);
        } catch (IOException e) {
            // Logged and rethrown, so the caller still receives the IOException.
            PluginServices.getLogger().error("Error executing: " + cmd, e);
            throw e;
        }
    }

    /**
     * Queues a task returned by an upload method, after the caller has added its observers.
     */
    public void enqueue(Task task) {
    	babelQueue.enqueue(task);
    }

    /**
     * 
     * @param observer Observes certain events that occurs during the data transfer.
     */
    public void downloadTracks(TaskObserver observer, String protocolos) {
    	// Returns as soon as the task is queued; the observer hears about the download later, from
    	// the queue thread.
    	Task task=new DownloadTracks(protocolos);
    	task.addObserver(observer);
    	babelQueue.enqueue(task);
    }
    
    /**
     * Uploads a solveLin layer to a GPS device.
     * @param layer The layer to be uploaded to the GPS device.
     * @param uploadSelected If it is true only selected features are transfered.
     * @return The enqueued upload task.
     */
    public Task uploadTracks(FLyrVect layer, ICoordTrans ct, int[] mappedFieldIndices, boolean uploadSelected) {
    	// No observer is attached and nothing is queued here; the caller adds its observers to the
    	// returned task and then queues it with enqueue, so it hears every event.
    	UploadTracks task=new UploadTracks();
    	task.setLayer(layer);
    	task.setMapping(mappedFieldIndices);
    	task.setUploadSelected(uploadSelected);
    	task.setCt(ct);
    	return task;
    }
    
    
	public void downloadWaypoints(TaskObserver observer, String protocolos) {
		Task task=new DownloadWaypoints(protocolos);
    	task.addObserver(observer);
    	babelQueue.enqueue(task);
	}

	/**
	 * Parses a longitude made of a hemisphere letter, three digits of degrees and the minutes.
	 * @param longitude
	 * @return Longitude in decimal degrees, negative to the west.
	 */
	private static double parseLon(String longitude) {
		// Characters 1 to 3 are degrees and the rest are minutes. For example, "W00330.5" gives 3
		// + 30.5/60 = 3.5083, and because it is west the result is -3.5083. Any first letter other
		// than W gives a positive value. A string shorter than 4 characters or with non-numeric
		// parts throws.
		double grades=Double.parseDouble(longitude.substring(1, 4));
		double minutes=Double.parseDouble(longitude.substring(4));
		grades+=minutes/60d;
		if (longitude.startsWith("W"))
			return -grades;
		else
			return grades;
	}

	/**
	 * Parses a latitude made of a hemisphere letter, two digits of degrees and the minutes.
	 * @param latitude
	 * @return Latitude in decimal degrees, negative to the south.
	 */
	private static double parseLat(String latitude) {
		// Characters 1 and 2 are degrees and the rest are minutes. For example, "S4030" gives 40 +
		// 30/60 = 40.5, and because it is south the result is -40.5. Any first letter other than S
		// gives a positive value.
		double grades=Double.parseDouble(latitude.substring(1, 3));
		double minutes=Double.parseDouble(latitude.substring(3));
		grades+=minutes/60d;
		if (latitude.startsWith("S"))
			return -grades;
		else
			return grades;
	}
	
	/**
	 * Same as uploadTracks: the returned task is queued by the caller with enqueue, once its
	 * observers are added.
	 */
	public Task uploadWaypoints(FLyrVect layer, ICoordTrans ct, int[] mappedFieldIndices, boolean uploadSelected) {
    	UploadWaypoints task=new UploadWaypoints();
    	task.setLayer(layer);
    	task.setMapping(mappedFieldIndices);
    	task.setUploadSelected(uploadSelected);
    	task.setCt(ct);
    	return task;
	}
	
    /**
     * 
     * @param observer Observes certain events that occurs during the data transfer.
     */
    public void downloadRoutes(TaskObserver observer, String protocolos) {
    	// Returns as soon as the task is queued; the observer is notified from the queue thread.
    	Task task=new DownloadRoutes(protocolos);
    	task.addObserver(observer);
    	babelQueue.enqueue(task);
    }
    
    /**
     * @param routes Routes to be uploaded.
     * @param observer Observes certain events that occurs during the data transfer.
     */
    public void uploadRoutes(ArrayList<GPSRoute> routes, GPSTaskObserver observer) {
    	GPSTask t=new GPSUploadRoutes(routes);
    	t.addObserver(observer);
    }
    
	/**
	 * Same as uploadTracks: the returned task is queued by the caller with enqueue, once its
	 * observers are added.
	 */
	public Task uploadRoutes(FLyrVect layer, ICoordTrans ct, int[] mappedFieldIndices, boolean uploadSelected) {
    	UploadRoutes task=new UploadRoutes();
    	task.setLayer(layer);
    	task.setMapping(mappedFieldIndices);
    	task.setUploadSelected(uploadSelected);
    	task.setCt(ct);
    	return task;
	}

	

}
