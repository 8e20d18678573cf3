/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.SerialPort;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * A GPS receiver on a serial port, through nrjavaserial. Settings: "port_name" (a name of the
 * serial port list, e.g. /dev/ttyUSB0) and "port_speed" (Integer, 4800 when missing); 8 data
 * bits, 1 stop bit, no parity.
 */
public class GPSSerialDevice implements GPSDevice {

	private String portName;
	private int portSpeed = 4800;
	private volatile SerialPort port;
	private volatile InputStream portIn;

	public void init(Hashtable<String, ?> environment) throws GPSException {
		portName = (String) environment.get("port_name");
		if (portName == null)
			throw new GPSException("GPSSerialDevice needs the setting port_name");
		if (environment.get("port_speed") != null)
			portSpeed = ((Integer) environment.get("port_speed")).intValue();
	}

	public synchronized void open() throws GPSException {
		if (portName == null)
			throw new GPSException("GPSSerialDevice is not initialized");
		close();
		try {
			CommPortIdentifier id;
			try {
				id = CommPortIdentifier.getPortIdentifier(portName);
			} catch (NoSuchPortException e) {
				// a port that appeared after the last scan: scan again
				CommPortIdentifier.getPortIdentifiers();
				id = CommPortIdentifier.getPortIdentifier(portName);
			}
			CommPort commPort = id.open("solveLin GPS", 2000);
			if (!(commPort instanceof SerialPort)) {
				commPort.close();
				throw new GPSException(portName + " is not a serial port");
			}
			port = (SerialPort) commPort;
			port.setSerialPortParams(portSpeed, SerialPort.DATABITS_8, SerialPort.STOPBITS_1,
					SerialPort.PARITY_NONE);
			// reads wake up now and then, so that close() does not wait for data
			port.enableReceiveTimeout(250);
			portIn = port.getInputStream();
		} catch (GPSException e) {
			throw e;
		} catch (Exception e) {
			close();
			throw new GPSException("cannot open serial port " + portName + ": " + e, e);
		}
	}

	public synchronized void close() {
		SerialPort p = port;
		portIn = null;
		port = null;
		if (p != null)
			p.close();
	}

	/**
	 * A stream that blocks until data arrive and ends (-1) when the device is closed.
	 */
	public InputStream getInputStream() throws IOException {
		if (portIn == null)
			throw new IOException("serial port " + portName + " is not open");
		return new InputStream() {
			public int read() throws IOException {
				byte[] b = new byte[1];
				return read(b, 0, 1) < 0 ? -1 : b[0] & 0xff;
			}

			public int read(byte[] b, int off, int len) throws IOException {
				while (len > 0) {
					InputStream in = portIn;
					if (in == null)
						return -1;
					try {
						int n = in.read(b, off, len);
						if (n != 0)
							return n;
					} catch (IOException e) {
						if (portIn == null)
							return -1;
						throw e;
					}
				}
				return 0;
			}
		};
	}

	public OutputStream getOutputStream() throws IOException {
		SerialPort p = port;
		if (p == null)
			throw new IOException("serial port " + portName + " is not open");
		return p.getOutputStream();
	}
}
