/*
 * Connects the driver to a GPS. It creates the data processor registered for the protocol, hooks
 * the driver's internal listeners to it, and builds a file or serial device from the settings. It
 * then initialises the device, opens the processor and starts periodic position reports. Each
 * hardware step runs only while the thread's interrupt flag is clear, and the driver's fields are
 * written only after all steps have run. Failures are reported as TASK_FAILED_EVENT, and cancel
 * closes whatever processor was created.
 */
package org.solvelin.gps.driver.device;

import gnu.io.CommPortIdentifier;

import java.util.Date;
import java.util.Hashtable;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.dinopolis.gpstool.gpsinput.GPSDataProcessor;
import org.dinopolis.gpstool.gpsinput.GPSDevice;
import org.dinopolis.gpstool.gpsinput.GPSException;
import org.dinopolis.gpstool.gpsinput.GPSFileDevice;
import org.dinopolis.gpstool.gpsinput.GPSGeneralDataProcessor;
import org.dinopolis.gpstool.gpsinput.GPSSerialDevice;
import org.dinopolis.gpstool.gpsinput.garmin.GPSGarminDataProcessor;
import org.dinopolis.gpstool.gpsinput.garmin.GarminDisplayData;
import org.dinopolis.gpstool.gpsinput.nmea.GPSNmeaDataProcessor;
import org.dinopolis.gpstool.gpsinput.nmea.NMEA0183Sentence;
import org.solvelin.gps.driver.exceptions.UnsupportedGPSProtocolException;
import org.solvelin.gps.taskplanning.GPSTask;
import org.solvelin.gps.taskplanning.GPSTaskEvent;

public class GPSStart extends GPSTask {

	public static final String GPS_START_TASK_ID = "GPS_START";
	private String protocol;
	private String portName;
	private int portSpeed;
	private String fileName;
	private int period;
	private GPSDataProcessor dataProcessor;
	private GPSDevice device;

	public GPSStart(String protocol,String portName,int portSpeed,String fileName,int period)
	{
		this.protocol = protocol;
		this.portName = portName;
		this.portSpeed = portSpeed;
		this.fileName = fileName;
		this.period = period;
	}

	public String getID() {
		return GPS_START_TASK_ID;
	}

	public void execute(GPSDriver drv) {
		// An unregistered name fails at once, before anything is created.
		Class<?> dataProcessorClazz = GPSDriver.DataProcessors.get(this.protocol);
		if(dataProcessorClazz==null)
		{
			this.fireTaskEvent(
					new GPSTaskEvent(
							this,
							"TASK_FAILED_EVENT",
							new Date(),
							new UnsupportedGPSProtocolException(protocol)));
			return;
		}
		try {
			// Any failure here is reported as UnsupportedGPSProtocolException for the protocol,
			// without the original cause. That covers a class without an accessible no-argument
			// constructor, a class that isn't a GPSDataProcessor, or an error while adding the
			// listener.
			this.dataProcessor=(GPSDataProcessor)dataProcessorClazz.newInstance();
			this.dataProcessor.addGPSRawDataListener(drv.internalRawDataListener);
		} catch (Exception e) {
			this.fireTaskEvent(
					new GPSTaskEvent(
							this,
							"TASK_FAILED_EVENT",
							new Date(),
							new UnsupportedGPSProtocolException(protocol)));
			return;
		}


		// Only these six properties are subscribed; if the thread was interrupted, the processor
		// keeps the raw listener but gets none of these.
		if (!Thread.currentThread().isInterrupted())
		{
			this.dataProcessor.addGPSDataChangeListener("location", drv.internalPropertyChangeListener);
			this.dataProcessor.addGPSDataChangeListener("altitude", drv.internalPropertyChangeListener);
			this.dataProcessor.addGPSDataChangeListener("speed", drv.internalPropertyChangeListener);
			this.dataProcessor.addGPSDataChangeListener("heading", drv.internalPropertyChangeListener);
			this.dataProcessor.addGPSDataChangeListener("number_satellites", drv.internalPropertyChangeListener);
			this.dataProcessor.addGPSDataChangeListener("satellite_info", drv.internalPropertyChangeListener);

			this.dataProcessor.addProgressListener(drv.internalProgressListener);

		}


		// Create the configuration environment
		Hashtable<String, Object> environment = new Hashtable<String, Object>();
		// A file name takes precedence: the port settings are then ignored, and the device reads
		// from path_name.
		if(fileName!=null)
		{
			environment.put("path_name", fileName);
			this.device=new GPSFileDevice();
		}else
		{
			Logger.getLogger(GPSGarminDataProcessor.class).setLevel(Level.ERROR);
			Logger.getLogger(GPSGeneralDataProcessor.class).setLevel(Level.ERROR);
			Logger.getLogger(GPSNmeaDataProcessor.class).setLevel(Level.ERROR);
			Logger.getLogger(NMEA0183Sentence.class).setLevel(Level.ERROR);
			Logger.getLogger(GarminDisplayData.class).setLevel(Level.ERROR);
			Logger.getLogger(GarminDisplayData.class).setLevel(Level.ERROR);
			Logger.getLogger(GarminDisplayData.class).setLevel(Level.ERROR);
			
			if(portName != null){
				// The returned enumeration is discarded; only port_name reaches the device.
				CommPortIdentifier.getPortIdentifiers();
				environment.put("port_name", portName);
			}
			if(portSpeed>-1) environment.put("port_speed", new Integer(portSpeed));
			this.device=new GPSSerialDevice();
		}


		try {
			if (!Thread.currentThread().isInterrupted())
			{
				this.device.init(environment);
			}

			if (!Thread.currentThread().isInterrupted())
			{
				this.dataProcessor.setGPSDevice(this.device);
			}

			if (!Thread.currentThread().isInterrupted())
			{
				// Holds this task's monitor while the processor opens, so any code synchronizing
				// on the same task waits until open returns.
				synchronized (this)
				{
					this.dataProcessor.open();
				}
			}
			if (!Thread.currentThread().isInterrupted())
			{
				this.dataProcessor.startSendPositionPeriodically(period);

				// Published only after every step has run, so an interrupted start leaves the
				// driver's fields and ready unchanged. ready is written last and is volatile, so a
				// thread that sees it true also sees the fields set before it.
				drv.gps_data_processor = this.dataProcessor;
				drv.gps_device = this.device;
				drv.period = period;
				drv.serial_port_name = portName;
				drv.serial_port_speed = portSpeed;
				drv.file_name = fileName;
				
				// More or less at this point we can assume that
				// the driver is correctly initialised, so mark
				// it as ready!
				drv.ready = true;
				
				
			}
		}catch(GPSException e)
		{
			this.fireTaskEvent(
					new GPSTaskEvent(
							this,
							"TASK_FAILED_EVENT",
							new Date(),
							e));
			// Reports first, then cancels the task, since the device or processor may already be
			// partly set up.
			this.cancel();
		}
	}

	/**
	 * Closes the processor if one was created; an error while closing is only printed.
	 */
	public void cancel(GPSDriver drv) {
		try {
			if(dataProcessor!=null)
				dataProcessor.close();
		} catch (GPSException e) {
			e.printStackTrace();
		}finally{
			System.out.println("TODO: alliberar el port, igual m'interessa accedir directament al gpsdriver i anul\u00b7lar-lo per a causar que la propera vegada que es cride a getInstance es torne a inicialitzar");
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public String getPortName() {
		return portName;
	}

	public int getPortSpeed() {
		return portSpeed;
	}

	public String getFileName() {
		return fileName;
	}

	public int getPeriod() {
		return period;
	}

	
}
