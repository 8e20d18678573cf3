/*
 * Central access point to the GPS: one shared driver turns each request (start, stop, device info,
 * screenshot, track, waypoint and route transfer) into a GPSTask and puts it on its own
 * GPSTaskQueue. GPSStart and GPSStop write the driver's package-level fields (gps_data_processor,
 * gps_device, ready and the port settings) directly. The data tasks read gps_data_processor, so a
 * start task has to complete before they can do any work. Once started, the data processor reports
 * to the three internal listeners, which pass each event on to the public listener lists. As a
 * task observer, the driver keeps the lists from finished download tasks and cancels failed tasks.
 */
package org.solvelin.gps.driver.device;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.dinopolis.gpstool.gpsinput.GPSDataProcessor;
import org.dinopolis.gpstool.gpsinput.GPSDevice;
import org.dinopolis.gpstool.gpsinput.GPSException;
import org.dinopolis.gpstool.gpsinput.GPSPosition;
import org.dinopolis.gpstool.gpsinput.GPSRawDataListener;
import org.dinopolis.gpstool.gpsinput.GPSRoute;
import org.dinopolis.gpstool.gpsinput.GPSTrack;
import org.dinopolis.gpstool.gpsinput.GPSWaypoint;
import org.dinopolis.gpstool.gpsinput.SatelliteInfo;
import org.dinopolis.util.ProgressListener;
import org.solvelin.gps.driver.listeners.AltitudeChangedListener;
import org.solvelin.gps.driver.listeners.HeadingChangedListener;
import org.solvelin.gps.driver.listeners.LocationChangedListener;
import org.solvelin.gps.driver.listeners.SatelliteCountChangedListener;
import org.solvelin.gps.driver.listeners.SatelliteInfoChangedListener;
import org.solvelin.gps.driver.listeners.SpeedChangedListener;
import org.solvelin.gps.taskplanning.GPSTask;
import org.solvelin.gps.taskplanning.GPSTaskEvent;
import org.solvelin.gps.taskplanning.GPSTaskObserver;
import org.solvelin.gps.taskplanning.GPSTaskQueue;

/**
 * This is the Driver class that access the GPS
 *
 * Keep in mind that you are using the gps hardware so:
 *
 * A) YOU MUST CALL THE STOP METHOD IF YOU CALL THE START METHOD)
 *
 * B) Call the start method once. Then use the getInstance method to obtain
 * the instance of the driver and perform the open/download/... tasks.
 *
 * C) When you are about to deregister this driver from this application, you
 * MUST run the stop method.
 *
 */
public class GPSDriver implements GPSTaskObserver {

	/**
	 * Maps a protocol name to the GPSDataProcessor class that GPSStart creates with newInstance,
	 * so each registered class needs an accessible no-argument constructor. The map starts empty
	 * and addSupportedProtocol fills it; GPSStart fails with UnsupportedGPSProtocolException for a
	 * name not in it.
	 */
	public final static Hashtable<String, Class<?>> DataProcessors = new Hashtable<String, Class<?>>();
	public final static String GPS_DATA_PROTOCOL_NMEA = "NMEA";
	public final static String GPS_DATA_PROTOCOL_SIRF = "Sirf";
	public final static String GPS_DATA_PROTOCOL_GARMIN = "Garmin";
	public final static String GPS_DATA_PROTOCOL_SIMULATION = "Simulation";
	public final static String GPS_DATA_PROTOCOL_MAGELLAN = "Magellan";

	public static String Default_Data_GPS_Protocol = GPS_DATA_PROTOCOL_GARMIN;

	/**
	 * Results of the last finished download of each kind, replaced in handleEvent when a task with
	 * the matching ID ends; null until then.
	 */
	private List<GPSWaypoint> waypoints;
	private List<GPSTrack> tracks;
	private List<GPSRoute> routes;

	/**
	 * Connection settings copied from GPSStart only after the processor is open; a speed of -1
	 * means no speed was given, and GPSStart then leaves port_speed out of the device environment.
	 */
	String file_name = null;
	String serial_port_name = null;
	int serial_port_speed = -1;

	/**
	 * Written by GPSStart and read by the other tasks and getPosition; volatile, so a thread
	 * reading it sees the processor a finished start published. It is null before the first
	 * successful start.
	 */
	volatile GPSDataProcessor gps_data_processor;
	GPSDevice gps_device;
	long period;

	/**
	 * Set true at the very end of a successful GPSStart and false as the first step of GPSStop.
	 */
	volatile boolean ready = false;

	/**
	 * Registered by GPSStart on the data processor; passes every raw chunk, with the same offset
	 * and length, to each listener in registration order.
	 */
	GPSRawDataListener internalRawDataListener=new GPSRawDataListener()
	{
		public void gpsRawDataReceived(char[] data,int offset,int length)
		{
			for(int i=0;i<gpsRawDataListeners.size();i++)
				gpsRawDataListeners.get(i).gpsRawDataReceived(data,offset,length);
		}
	};

	/**
	 * Registered by GPSStart as the processor's progress listener; each callback is passed
	 * unchanged to every registered ProgressListener.
	 */
	ProgressListener internalProgressListener=new ProgressListener()
	{
		public void actionStart(String action, int min, int max)
		{
			for(int i=0;i<progressListeners.size();i++)
				progressListeners.get(i).actionStart(action, min, max);
		}

		public void actionProgress(String action, int percent)
		{
			for(int i=0;i<progressListeners.size();i++)
				progressListeners.get(i).actionProgress(action, percent);
		}

		public void actionEnd(String action)
		{
			for(int i=0;i<progressListeners.size();i++)
				progressListeners.get(i).actionEnd(action);
		}
	};

	PropertyChangeListener internalPropertyChangeListener = new PropertyChangeListener()
	{
		// Dispatches on the property name: location passes the new position, then the old one;
		// altitude, speed and heading unbox a Float; number_satellites unboxes an Integer;
		// satellite_info passes the array. For example, a speed event with new value 12.5f calls
		// speedChangedEvent(12.5f) on each speed listener. The remaining known names are only
		// printed, and unknown names are ignored.
		public void propertyChange(PropertyChangeEvent evt)
		{
			if (evt.getPropertyName().equals("location"))
			{
				GPSPosition newPos=(GPSPosition)evt.getNewValue();
				GPSPosition oldPos=(GPSPosition)evt.getOldValue();
				for(int i=0;i<locationListeners.size();i++)
					locationListeners.get(i).locationChangedEvent(newPos,oldPos);
			}
			else
			if (evt.getPropertyName().equals("altitude"))
			{
				float alt=((Float)evt.getNewValue()).floatValue();
				for(int i=0;i<altitudeChangedListeners.size();i++)
					altitudeChangedListeners.get(i).altitudeChangedEvent(alt);
			}
			else
			if (evt.getPropertyName().equals("speed"))
			{
				float speed=((Float)evt.getNewValue()).floatValue();
				for(int i=0;i<speedChangedListeners.size();i++)
					speedChangedListeners.get(i).speedChangedEvent(speed);
			}
			else
			if (evt.getPropertyName().equals("heading"))
			{
				float heading=((Float)evt.getNewValue()).floatValue();
				for(int i=0;i<headingChangedListeners.size();i++)
					headingChangedListeners.get(i).headingChangedEvent(heading);
			}
			else
			if (evt.getPropertyName().equals("number_satellites"))
			{
				int nsat=(Integer)evt.getNewValue();
				for(int i=0;i<satelliteCountChangedListeners.size();i++)
					satelliteCountChangedListeners.get(i).satelliteCountChangedEvent(nsat);
			}
			else if(evt.getPropertyName().equals("satellite_info"))
			{
				SatelliteInfo[] sinfo=(SatelliteInfo[])evt.getNewValue();
				for(int i=0;i<satelliteInfoChangedListeners.size();i++)
					satelliteInfoChangedListeners.get(i).satelliteInfoChangedEvent(sinfo);
			}
			else if(evt.getPropertyName().equals("ids_satellites"))
			{
				System.out.println("IDS_SATELLITE "+evt.getNewValue());
			}
			else if(evt.getPropertyName().equals("position_dop"))
			{
				System.out.println("PDOP "+evt.getNewValue());
			}
			else if(evt.getPropertyName().equals("horizontal_dop"))
			{
				System.out.println("HDOP "+evt.getNewValue());
			}
			else if(evt.getPropertyName().equals("vertical_dop"))
			{
				System.out.println("VDOP "+evt.getNewValue());
			}
			else if(evt.getPropertyName().equals("depth"))
			{
				System.out.println("DEPTH "+evt.getNewValue());
			}
			else if(evt.getPropertyName().equals("epe"))
			{
				System.out.println("EPE "+evt.getNewValue());
			}
		}
	};


	/**
	 * One list per event kind, fed by the internal listeners above; addListener keeps each list
	 * free of duplicates.
	 */
	private ArrayList<GPSRawDataListener> gpsRawDataListeners=new ArrayList<GPSRawDataListener>();
	private ArrayList<ProgressListener> progressListeners=new ArrayList<ProgressListener>();
	private ArrayList<LocationChangedListener> locationListeners=new ArrayList<LocationChangedListener>();
	private ArrayList<AltitudeChangedListener> altitudeChangedListeners=new ArrayList<AltitudeChangedListener>();
	private ArrayList<SpeedChangedListener> speedChangedListeners=new ArrayList<SpeedChangedListener>();
	private ArrayList<HeadingChangedListener> headingChangedListeners=new ArrayList<HeadingChangedListener>();
	private ArrayList<SatelliteCountChangedListener> satelliteCountChangedListeners=new ArrayList<SatelliteCountChangedListener>();
	private ArrayList<SatelliteInfoChangedListener> satelliteInfoChangedListeners=new ArrayList<SatelliteInfoChangedListener>();

	private GPSTaskQueue queue;

	private static GPSDriver drv=null;


	/**
	 * Creates the driver and its task queue.
	 */
	private GPSDriver()
	{
		this.queue = new GPSTaskQueue(this);
	}

	/**
	 * Returns the one shared driver, building it and its queue on the first call.
	 */
	public static GPSDriver getInstance()
	{
		if(drv==null){
			drv=new GPSDriver();
		}
		return drv;
	}


	public boolean isReady()
	{
		return ready;
	}

	public String getID()
	{
		return this.getClass().getCanonicalName();
	}

	public void addSatelliteInfoListener(SatelliteInfoChangedListener l){
		addListener(satelliteInfoChangedListeners, l);
	}

	/**
	 * ArrayList.remove drops the first equal entry, so removing a listener that was never added
	 * changes nothing. The other remove methods work the same way.
	 */
	public void removeSatelliteInfoListener(SatelliteInfoChangedListener l)
	{
		satelliteInfoChangedListeners.remove(l);
	}
	
	public void addSatelliteCountListener(SatelliteCountChangedListener l){
		addListener(satelliteCountChangedListeners, l);
	}

	public void removeSatelliteCountListener(SatelliteCountChangedListener l)
	{
		satelliteCountChangedListeners.remove(l);
	}
	
	public void addHeadingListener(HeadingChangedListener l){
		addListener(headingChangedListeners, l);
	}

	public void removeHeadingListener(HeadingChangedListener l)
	{
		headingChangedListeners.remove(l);
	}
	
	public void addSpeedListener(SpeedChangedListener l){
		addListener(speedChangedListeners, l);
	}

	public void removeSpeedListener(SpeedChangedListener l)
	{
		speedChangedListeners.remove(l);
	}

	public void addAltitudeListener(AltitudeChangedListener l){
		addListener(altitudeChangedListeners, l);
	}

	public void removeAltitudeListener(AltitudeChangedListener l)
	{
		altitudeChangedListeners.remove(l);
	}

	
	public void addGPSRawDataListeners(GPSRawDataListener l){
		addListener(gpsRawDataListeners, l);
	}

	public void removeGPSRawDataListeners(GPSRawDataListener l)
	{
		gpsRawDataListeners.remove(l);
	}
	
	public void addLocationListener(LocationChangedListener l){
		addListener(locationListeners, l);
	}

	public void removeLocationListener(LocationChangedListener l)
	{
		locationListeners.remove(l);
	}

	public void addProgressListener(ProgressListener l){
		addListener(progressListeners, l);
	}

	public void removeProgressListener(ProgressListener l)
	{
		progressListeners.remove(l);
	}

	/**
	 * Uses contains, which compares with equals, so adding an equal listener twice leaves one
	 * entry, and it is called once per event.
	 */
	private void addListener(ArrayList listenerList, Object listener)
	{
		if (!listenerList.contains(listener))
		{
			listenerList.add(listener);
		}
	}


	/**
	 * Each request method follows this pattern: build the task, attach the caller's observer so it
	 * receives the task's events, and queue it. The result is read from the task afterwards, for
	 * example with GPSGetScreenshot.getScreenshot().
	 */
	public void getScreenShot(GPSTaskObserver observer) {
		GPSTask t = new GPSGetScreenshot();
		t.addObserver(observer);
		this.queue.put(t);
	}

	/**
	 * Restarts the queue before queueing a GPSStart. Pass a null file_name to use the serial port,
	 * and -1 as port_speed to leave the speed out of the device settings.
	 */
	public void start(String protocol, String serial_port_name,int port_speed,String file_name,int period,GPSTaskObserver observer) {
		this.queue.restart();
		GPSTask t = new GPSStart(protocol,serial_port_name,port_speed,file_name,period);
		t.addObserver(observer);
		this.queue.put(t);
	}

	/**
	 * Also restarts the queue before queueing, then queues a GPSStop that closes the processor and
	 * the device.
	 */
	public void stop(GPSTaskObserver observer) throws GPSException {
		this.queue.restart();
		GPSTask t = new GPSStop();
		t.addObserver(observer);
		this.queue.put(t);
	}

	public void getDeviceInfo(GPSTaskObserver observer) {
		GPSTask t = new GPSGetDeviceInfo();
		t.addObserver(observer);
		this.queue.put(t);
	}

	public void downloadTracks(GPSTaskObserver observer) {
		GPSTask t = new GPSDownloadTracks();
		t.addObserver(observer);
		this.queue.put(t);
	}

	public void uploadTracks(ArrayList<GPSTrack> tracks,GPSTaskObserver observer) {
		GPSTask t = new GPSUploadTracks(tracks);
		t.addObserver(observer);
		this.queue.put(t);
	}

	public void downloadWaypoints(GPSTaskObserver observer) {
		GPSTask t = new GPSDownloadWaypoints();
		t.addObserver(observer);
		this.queue.put(t);
	}

	public void uploadWaypoints(List<GPSWaypoint> waypoints, GPSTaskObserver observer){
		GPSTask t = new GPSUploadWaypoints(waypoints);
		t.addObserver(observer);
		this.queue.put(t);
	}

	public void downloadRoutes(GPSTaskObserver observer) {
		GPSTask t = new GPSDownloadRoutes();
		t.addObserver(observer);
		this.queue.put(t);
	}

	public void uploadRoutes(ArrayList<GPSRoute> routes,GPSTaskObserver observer) {
		GPSTask t = new GPSUploadRoutes(routes);
		t.addObserver(observer);
		this.queue.put(t);
	}

	/**
	 * Hashtable rejects null keys and values, so a null name or class throws NullPointerException;
	 * registering a name again replaces its class.
	 */
	public static void addSupportedProtocol(String protocol_name,Class<?> clazz)
	{
		DataProcessors.put(protocol_name, clazz);
	}

	/**
	 * Only failure and end events do work. A failed task is cancelled, and an ended task whose ID
	 * is getwaypoints, getroutes or gettracks has its downloaded list stored in the matching
	 * field. Other ended tasks, and the begin and cancel events, change nothing.
	 */
	public void handleEvent(GPSTaskEvent evt) {
		if("TASK_BEGIN_EVENT".equals(evt.getType())||
		   "TASK_CANCEL_ATTEMPT_EVENT".equals(evt.getType()) ||
		   "TASK_CANCELED_EVENT".equals(evt.getType()) ){
			// nothing to do for these events
		}else if("TASK_FAILED_EVENT".equals(evt.getType())){
			evt.getTask().cancel();
		}else if("TASK_END_EVENT".equals(evt.getType())){
            GPSTask t = evt.getTask();
            if("getwaypoints".equals(t.getID())){
                this.waypoints = ((GPSDownloadWaypoints)t).getWaypoints();
            }
            if("getroutes".equals(t.getID())){
                this.routes = ((GPSDownloadRoutes)t).getRoutes();
            }
            if("gettracks".equals(t.getID())){
                this.tracks = ((GPSDownloadTracks)t).getTracks();
            }
		}

	}

	/**
	 * Reads straight from the processor set by GPSStart, so it needs a completed start; before
	 * that, gps_data_processor is null.
	 */
	public GPSPosition getPosition() {
		return gps_data_processor.getGPSPosition();
	}
}
