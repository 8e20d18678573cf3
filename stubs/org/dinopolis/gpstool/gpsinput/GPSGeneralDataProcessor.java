/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dinopolis.util.ProgressListener;

/**
 * The listener bookkeeping every data processor shares: property listeners, raw data listeners,
 * progress listeners, the last position and its periodic re-sending.
 */
public abstract class GPSGeneralDataProcessor implements GPSDataProcessor {

	protected GPSDevice gps_device;
	private final PropertyChangeSupport propertySupport = new PropertyChangeSupport(this);
	private final List<GPSRawDataListener> rawDataListeners = new CopyOnWriteArrayList<GPSRawDataListener>();
	private final List<ProgressListener> progressListeners = new CopyOnWriteArrayList<ProgressListener>();
	private volatile GPSPosition position;
	private Timer timer;

	public void setGPSDevice(GPSDevice device) {
		gps_device = device;
	}

	public void addGPSDataChangeListener(String property, PropertyChangeListener listener) {
		propertySupport.addPropertyChangeListener(property, listener);
	}

	public void addGPSRawDataListener(GPSRawDataListener listener) {
		rawDataListeners.add(listener);
	}

	public void addProgressListener(ProgressListener listener) {
		progressListeners.add(listener);
	}

	public void removeProgressListener(ProgressListener listener) {
		progressListeners.remove(listener);
	}

	public GPSPosition getGPSPosition() {
		return position;
	}

	/**
	 * Tells the listeners of the property the new value, even when it equals the old one (the
	 * receiver reported it again).
	 */
	protected void fireGPSDataChanged(String property, Object oldValue, Object newValue) {
		PropertyChangeEvent event = new PropertyChangeEvent(this, property, oldValue, newValue);
		for (PropertyChangeListener l : propertySupport.getPropertyChangeListeners(property))
			l.propertyChange(event);
	}

	/**
	 * Keeps the new position and tells the location listeners.
	 */
	protected void changePosition(GPSPosition newPosition) {
		GPSPosition old = position;
		position = newPosition;
		fireGPSDataChanged("location", old, newPosition);
	}

	protected void fireRawDataReceived(char[] data, int offset, int length) {
		for (GPSRawDataListener l : rawDataListeners)
			l.gpsRawDataReceived(data, offset, length);
	}

	protected void fireProgressStart(String id, int min, int max) {
		for (ProgressListener l : progressListeners)
			l.actionStart(id, min, max);
	}

	protected void fireProgress(String id, int current) {
		for (ProgressListener l : progressListeners)
			l.actionProgress(id, current);
	}

	protected void fireProgressEnd(String id) {
		for (ProgressListener l : progressListeners)
			l.actionEnd(id);
	}

	public synchronized void startSendPositionPeriodically(long period) {
		stopSendPositionPeriodically();
		if (period <= 0)
			return;
		timer = new Timer("GPS position", true);
		timer.schedule(new TimerTask() {
			public void run() {
				GPSPosition p = position;
				if (p != null)
					fireGPSDataChanged("location", p, p);
			}
		}, period, period);
	}

	public synchronized void stopSendPositionPeriodically() {
		if (timer != null)
			timer.cancel();
		timer = null;
	}
}
