package org.solvelin.gps.driver.gpsbabel.tasks;

import com.iver.andami.PluginServices;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import org.solvelin.gps.driver.gpsbabel.taskplanning.CancelledException;

/**
 * Uploads the contents of a GPX layer using GpsBabel's
 * native driver.
 * 
 */
public abstract class GpsBabelUploader extends GpsBabelTask {
	/**
	 * Written to gpsbabel's stdin before the content and declares GPX 1.0, so subclasses must emit
	 * elements from that schema. doExecute appends the closing </gpx>.
	 */
	private static final String GPSHEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>" +
		"\n" +
        "<gpx\n" +
        " version=\"1.0\"\n" +
        "creator=\"solveLin - http://www.solvelin.org\"\n" +
        "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n" +
        "xmlns=\"http://www.topografix.com/GPX/1/0\"\n" +
        "xsi:schemaLocation=\"http://www.topografix.com/GPX/1/0 http://www.topografix.com/GPX/1/0/gpx.xsd\">";

	/**
	 * Returns a GPX header tag
	 * 
	 * @return A GPX header
	 */
	protected String getGpxHeader() {
		return GPSHEADER;
	}
	
	/**
	 * Returns the GpsBabel command for uploading GPS information.
	 * 
	 * @return A command array
	 */
	protected abstract String[] getCmd();
	
	/**
	 * Writes the GPX file content that will be uploaded to the 
	 * GPS device.
	 * 
	 * @param writer The writer used for writing the GPX file
	 * @throws CancelledException If the process is cancelled
	 * @throws Exception If an error occurs in the process of data retrieval
	 * from the source  
	 */
	protected abstract void writeGpxContent(BufferedWriter writer)  throws CancelledException, Exception ;
	
	/**
	 * Streams a GPX document into the process's stdin, then reads stderr and waits for the exit
	 * code. Cancellation is polled between steps. Every check after the process has started
	 * destroys the process before throwing, so no partly fed upload keeps running.
	 */
	protected void doExecute() throws CancelledException, Exception {
		if (cancelled ) {
			throw new CancelledException(this);
		}
		Process p;
		p = execGpsBabelCmd(getCmd());
		
		if (cancelled) {
			p.destroy();
			throw new CancelledException(this);
		}
		
		BufferedWriter stdWriter = new BufferedWriter( 
				new OutputStreamWriter( p.getOutputStream(), "UTF-8" ) );
		
		if (cancelled) {
			p.destroy();
			throw new CancelledException(this);
		}
		
		stdWriter.write( getGpxHeader() );
		
		if (cancelled) {
			p.destroy();
			throw new CancelledException(this);
		}
		
		try {
			writeGpxContent(stdWriter);
			stdWriter.write("\n</gpx>");
		} catch (CancelledException ex) {
			p.destroy();
			throw ex;
		} catch (Exception e) {
			p.destroy();
            throw e;
        } 
		
		if (cancelled) {
			p.destroy();
			throw new CancelledException(this);
		}

	    // stdin is closed before stderr is read. The process reads input from "-" until end of
	    // stream, so it needs the close to know the document is complete.
	    stdWriter.flush();
	    stdWriter.close();
		p.getOutputStream().close();

		// Lee los Errores
		BufferedReader reader = new BufferedReader( 
				new InputStreamReader( p.getErrorStream() ) );
		String line = "";
		StringBuilder error= new StringBuilder();
		// Collects all stderr text. It is logged if non-blank and reused as the failure message.
		line = reader.readLine();
		while (line != null) {
			error.append(line);
			error.append("\n");
			line = reader.readLine();
		}
		if (!error.toString().trim().equals("")) {
			PluginServices.getLogger().error(error.toString());
		}

		if (cancelled) {
			p.destroy();
			throw new CancelledException(this);
		}
		
		int returnValue;
		try {
			returnValue = p.waitFor();
			PluginServices.getLogger().debug("GpsBabel return value:" + returnValue);
	
			// A nonzero exit code fails the task with the collected stderr text as its message.
			if (returnValue != 0) {
				throw new RuntimeException(error.toString());
			}
		} catch (InterruptedException e) {
			// An interrupted wait counts as cancellation. The flag is set so that later checks see
			// it, and the process is killed.
			cancelled = true;
			p.destroy();
			throw new CancelledException(this);
		}
	}
}
