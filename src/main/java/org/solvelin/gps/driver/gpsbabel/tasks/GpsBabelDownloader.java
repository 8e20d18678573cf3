package org.solvelin.gps.driver.gpsbabel.tasks;

import com.iver.andami.PluginServices;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.solvelin.gps.driver.gpsbabel.taskplanning.CancelledException;
import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Runs gpsbabel and lets the subclass parse its standard output as GPX, collecting standard error
 * meanwhile. It treats a nonzero exit code as failure.
 */
public abstract class GpsBabelDownloader extends GpsBabelTask {


	public final static String TASK_ID = GpsBabelDownloader.class
			.getCanonicalName();

	protected abstract void parseGPX(XmlPullParser parser)
			throws XmlPullParserException, Exception, CancelledException;

	protected abstract String[] getCmd();

	/**
	 * {@inheritDoc}
	 * 
	 * @throws Exception
	 * @throws CancelledException
	 */
	@Override
	public void doExecute() throws CancelledException, Exception {

		// A cancelled task returns before gpsbabel is started.
		if (cancelled) {
			throw new CancelledException(this);
		}

		// An empty command array from getCmd is passed through unchanged.
		Process p = execGpsBabelCmd(getCmd());

		// Standard error is read on its own thread while the output is parsed, so warnings that
		// fill the error pipe cannot block gpsbabel.
		final BufferedReader reader = new BufferedReader(new InputStreamReader(p
				.getErrorStream()));
		final StringBuilder error = new StringBuilder();
		Thread errorReader = new Thread() {
			public void run() {
				try {
					String line = reader.readLine();
					while (line != null) {
						error.append(line);
						error.append("\n"); //$NON-NLS-1$
						line = reader.readLine();
					}
					reader.close();
				} catch (IOException e) {
					PluginServices.getLogger().error(e.getMessage(), e);
				}
			}
		};
		errorReader.start();

		KXmlParser parser = new KXmlParser();
		try {
			// A null encoding lets the parser detect the encoding from the stream.
			parser.setInput(new BufferedInputStream(p.getInputStream()), null);
			parseGPX(parser);
			p.getInputStream().close();
		} catch (XmlPullParserException e) {
			PluginServices.getLogger().error(e.getMessage(), e);
			// Every failure path destroys the process, so gpsbabel does not keep running after the
			// task stops.
			p.destroy();
			throw e;
		} catch (CancelledException e) {
			p.destroy();
			throw e;
		} catch (Exception e) {
			p.destroy();
			throw e;
		}

		// Checked again after parsing, before waiting on the process.
		if (cancelled) {
			p.destroy();
			throw new CancelledException(this);
		}

		errorReader.join();
		// Standard error is logged only when it holds more than whitespace.
		if (!error.toString().trim().equals("")) { //$NON-NLS-1$
			PluginServices.getLogger().error(error.toString());
		}

		if (cancelled) {
			p.destroy();
			throw new CancelledException(this);
		}

		try {
			int returnValue = p.waitFor();
			PluginServices.getLogger().debug(
					"GpsBabel return value:" + returnValue); //$NON-NLS-1$
			// A nonzero exit fails the task, using the collected standard error as the message
			// even if it is empty.
			if (returnValue != 0) {
				throw new RuntimeException(error.toString());
			}
		} catch (InterruptedException e) {
			// An interrupt while waiting is handled as a cancellation, not a failure.
			cancelled = true;
			p.destroy();
			throw new CancelledException(this);
		}
	}

}
