/* Stand-in for the dinopolis GPS input library (not served by any registry): only the members the plug-in calls. */
package org.dinopolis.gpstool.gpsinput;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;

/**
 * A GPS device that is a file (setting "path_name"): its input is what the file holds (the stream
 * ends with the file); what is written to it replaces the file.
 */
public class GPSFileDevice implements GPSDevice {

	private String pathName;
	private InputStream in;
	private OutputStream out;

	public void init(Hashtable<String, ?> environment) throws GPSException {
		pathName = (String) environment.get("path_name");
		if (pathName == null)
			throw new GPSException("GPSFileDevice needs the setting path_name");
	}

	public synchronized void open() throws GPSException {
		if (pathName == null)
			throw new GPSException("GPSFileDevice is not initialized");
		close();
		try {
			in = new FileInputStream(pathName);
		} catch (IOException e) {
			throw new GPSException("cannot open " + pathName + ": " + e.getMessage(), e);
		}
	}

	public synchronized void close() throws GPSException {
		try {
			if (in != null)
				in.close();
			if (out != null)
				out.close();
		} catch (IOException e) {
			throw new GPSException("cannot close " + pathName, e);
		} finally {
			in = null;
			out = null;
		}
	}

	public synchronized InputStream getInputStream() throws IOException {
		if (in == null)
			throw new IOException("GPSFileDevice is not open");
		return in;
	}

	/**
	 * @return a stream that writes the file anew.
	 */
	public synchronized OutputStream getOutputStream() throws IOException {
		if (in == null)
			throw new IOException("GPSFileDevice is not open");
		if (out != null)
			out.close();
		out = new FileOutputStream(pathName);
		return out;
	}
}
