/*
 * Runs a GPS receiver from a single window with two tabs. A general tab shows live readings, and a
 * configuration tab picks the protocol, serial port, port speed, sample period and simulation
 * file. The configuration tab saves each choice to the plugin's persistent XML when its widget
 * fires, and reads it back when the widget is first built. Start and Stop go through the outer
 * actionPerformed, which records the protocol, swaps in the matching display and calls the general
 * tab's start or stop on the shared GPSDriver instance. Driver task events and listener callbacks
 * then fill a key/value status table, the compass and the satellite display. Window activation and
 * closing become refresh and hidden commands that are forwarded to each tab.
 */
package org.solvelin.gps.gui;

import com.iver.andami.PluginServices;
import com.iver.andami.plugins.IExtension;
import com.iver.andami.ui.mdiManager.IWindow;
import com.iver.andami.ui.mdiManager.IWindowListener;
import com.iver.andami.ui.mdiManager.SingletonWindow;
import com.iver.andami.ui.mdiManager.WindowInfo;
import com.iver.cit.solvelin.ProjectExtension;
import com.iver.cit.solvelin.fmap.MapControl;
import com.iver.cit.solvelin.project.Project;
import com.iver.cit.solvelin.project.documents.ProjectDocument;
import com.iver.cit.solvelin.project.documents.view.ProjectView;
import com.iver.cit.solvelin.project.documents.view.ProjectViewFactory;
import com.iver.cit.solvelin.project.documents.view.gui.View;
import com.iver.utiles.XMLEntity;
import com.iver.utiles.swing.threads.SwingWorker;

import gnu.io.CommPortIdentifier;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.IllegalComponentStateException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.table.AbstractTableModel;

import org.dinopolis.gpstool.gpsinput.GPSException;
import org.dinopolis.gpstool.gpsinput.GPSPosition;
import org.dinopolis.gpstool.gpsinput.SatelliteInfo;
import org.solvelin.gps.GPSExtension;
import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.driver.device.GPSGetDeviceInfo;
import org.solvelin.gps.driver.device.GPSGetScreenshot;
import org.solvelin.gps.driver.device.GPSStart;
import org.solvelin.gps.driver.exceptions.IncompatibleGPSParameterSetException;
import org.solvelin.gps.driver.exceptions.UnsupportedGPSProtocolException;
import org.solvelin.gps.driver.gpsbabel.GpsBabelDriver;
import org.solvelin.gps.driver.listeners.AltitudeChangedListener;
import org.solvelin.gps.driver.listeners.HeadingChangedListener;
import org.solvelin.gps.driver.listeners.LocationChangedListener;
import org.solvelin.gps.driver.listeners.SatelliteCountChangedListener;
import org.solvelin.gps.driver.listeners.SatelliteInfoChangedListener;
import org.solvelin.gps.driver.listeners.SpeedChangedListener;
import org.solvelin.gps.taskplanning.GPSTaskEvent;
import org.solvelin.gps.taskplanning.GPSTaskObserver;
import org.solvelin.gui.beans.swing.GridBagLayoutPanel;
import org.solvelin.gui.beans.swing.JButton;

/**
 * Main control panel of solveLin-GPS extension. This dialog let the user to
 * configure the kind of connection (protocol, port,...) and start using GPS
 * device. It is divided in two logically different tabs: <BR>
 * 
 * <UL>
 * <LI> Configuration tab, to configure the kind of connection. </LI>
 * <LI> General tab shows information got from device (speed, position,...). </LI>
 * </UL>
 * 
 * */

public class GPSControlPanel extends JPanel implements SingletonWindow,
		ActionListener, IWindowListener {

	private static final long serialVersionUID = -1833255044747894493L;

	/**
	 * Action command strings used by the buttons, combo boxes and text fields. The actionPerformed
	 * methods of this class and its tabs compare against them with equals, so two commands with
	 * the same text would be routed to whichever branch is tested first.
	 */
	public static final String PANEL_HIDDEN_COMMAND = "PANEL_HIDDEN";

	public static final String REFRESH_PANEL_COMMAND = "REFRESH";

	public static final String CHANGE_PORT_COMMAND = "CHANGE_PORT";

	public static final String CHANGE_PROTOCOL_COMMAND = "CHANGE_PROTOCOL";

	public static final String CHANGE_PORT_SPEED_COMMAND = "CHANGE_PORT_SPEED";

	public static final String CHANGE_PERIOD_COMMAND = "CHANGE_PERIOD";

	public static final String START_GPS_COMMAND = "START_GPS";

	public static final String STOP_GPS_COMMAND = "STOP_GPS";

	public static final String CHANGE_FILE_NAME_FOR_SIMULATION = "CHANGE_FILE_NAME_FOR_SIMULATION";

	/**
	 * Extension used as the lookup key for the translated labels below. These labels are resolved
	 * once, when the class loads, and most serve as row keys in the status table.
	 */
	private static final IExtension thisExtension = PluginServices
			.getExtension(GPSExtension.class);

	/**
	 * StatusTableModel.putValue finds rows by this text, so any two labels whose translations are
	 * equal would share a single row.
	 */
	private static final String kPos = PluginServices.getText(thisExtension,
			"GEO_position");

	private static final String kFileName = PluginServices.getText(thisExtension,
			"filename");

	private static final String kPeriod = PluginServices.getText(thisExtension,
			"period");

	private static final String kPort = PluginServices.getText(thisExtension,
			"port");

	private static final String kPortSpeed = PluginServices.getText(thisExtension,
			"port_speed");

	private static final String kProtocol = PluginServices.getText(thisExtension,
			"protocol");

	private static final String kMsg = PluginServices.getText(thisExtension,
			"unknown_message");

	private static final String kSignalLevel = PluginServices.getText(
			thisExtension, "signal_strenght");

	private static final String kStatus = PluginServices.getText(thisExtension,
			"status");

	private static final String kSpeed = PluginServices.getText(thisExtension,
			"speed");

	private static final String kCourse = PluginServices.getText(thisExtension,
			"course");

	private static final String kEstErr = PluginServices.getText(thisExtension,
			"estimated_error");

	private static final String kAltitude = PluginServices.getText(thisExtension,
			"altitude");

	private static final String kPosPrecision = PluginServices.getText(
			thisExtension, "position_precision");

	private static final String kHorPrecision = PluginServices.getText(
			thisExtension, "horizontal_precision");

	private static final String kVerPrecision = PluginServices.getText(
			thisExtension, "vertical_precision");

	private static final String kSatellitesInWindow = PluginServices.getText(
			thisExtension, "satellites_in_Window");

	/**
	 * The satellite ID, azimuth, elevation and signal rows are written together on every satellite
	 * event. The last three are stored with two leading spaces, so they appear indented under the
	 * ID row.
	 */
	private static final String kSatelliteID = PluginServices.getText(
			thisExtension, "satellite_id");

	private static final String kAzimuth = PluginServices.getText(thisExtension,
			"azimuth");

	private static final String kElevation = PluginServices.getText(
			thisExtension, "elevation");

	private GeneralTab general;

	private ConfigTab config;

	private JTabbedPane tabs;

	/**
	 * Lazily created by getInstance. The constructor is private, so getInstance is the only way to
	 * obtain a panel.
	 */
	private static GPSControlPanel instance = null;

	/**
	 * Becomes true when the general tab sees the end event of a GPS_START task, and false at the
	 * end of GPS_STOP_TASK. It does not change at the moment Start or Stop is pressed.
	 */
	private boolean gps_working = false;

	/**
	 * Protocol recorded when Start matches a known protocol. It is null until the first start, and
	 * is set back to null when a gpsbabel protocol is stopped.
	 */
	private String currentProtocol = null;

	/**
	 * CONSTRUCTOR
	 */
	private GPSControlPanel() {
		// Both tabs are built here, at construction, rather than when first shown.
		initialize();
	}

	/**
	 * Chooses a branch by action command. Driver failures from any branch are caught at the end
	 * and shown as internal error dialogs, so they never propagate to the Swing event dispatch.
	 */
	public void actionPerformed(ActionEvent e) {

		try {
			if (START_GPS_COMMAND.equals(e.getActionCommand())) {
				try {
					// The protocol comes from the combo's current selection, not from the value
					// saved in the persistent XML.
					String protocol = this.getConfigTab().getProtocol();

					// NMEA gets the azimuth/elevation plot and Garmin gets the screenshot display.
					// The display is swapped before start runs, so it stays swapped even if start
					// throws.
					if (protocol.equals("NMEA")) {
						currentProtocol = "NMEA";
						this.getGeneralTab().enableNmeaDisplay();
						this.getGeneralTab().start();
					} else if (protocol.equals("Garmin")) {
						currentProtocol = "Garmin";
						this.getGeneralTab().enableGarminDisplay();
						this.getGeneralTab().start();
					} else if (GPSDriver.DataProcessors.containsKey(protocol)) {
						currentProtocol = protocol;
						this.getGeneralTab().enableNmeaDisplay();
						this.getGeneralTab().start();
					} else {
						// Otherwise the choice is matched against the gpsbabel protocol names. If
						// no name matches, nothing starts and currentProtocol keeps its previous
						// value.
						for (int i = 0; i < GpsBabelDriver.getProtocolName().length; i++) {
							if (protocol.equals(GpsBabelDriver
									.getProtocolName()[i])) {
								currentProtocol = GpsBabelDriver
										.getProtocolName()[i];
								// Puts the translated protocol name into the device label, in
								// place of the %S marker of deviceLabelText.
								this
										.getGeneralTab()
										.lblDevice
										.setText(
												this
														.getGeneralTab()
														.deviceLabelText
														.replaceAll(
																"%S",
																PluginServices
																		.getText(
																				this,
																				currentProtocol)));
								this.getGeneralTab().start();
							}
						}

					}

				} catch (UnsupportedGPSProtocolException ex) {
					JOptionPane.showInternalMessageDialog(this, PluginServices
							.getText(this, "unsupported_protocol"),
							PluginServices.getText(this, "GPS_error"),
							JOptionPane.ERROR_MESSAGE);
				} catch (IncompatibleGPSParameterSetException ex) {
					JOptionPane
							.showInternalMessageDialog(this, PluginServices
									.getText(this,
											"incompatible_parameter_set_please_checkout_settings"),
									PluginServices.getText(this, "GPS_error"),
									JOptionPane.ERROR_MESSAGE);
				}

			} else if (STOP_GPS_COMMAND.equals(e.getActionCommand())) {
				// For a gpsbabel protocol, Stop only forgets the protocol. Every other case,
				// including nothing started, goes to the general tab's stop, which also
				// unregisters the listeners.
				if (currentProtocol != null
						&& Arrays.asList(GpsBabelDriver.getProtocolName()).contains(currentProtocol)) {
					currentProtocol = null;
				} else {
					this.getGeneralTab().stop();
				}

			} else if (REFRESH_PANEL_COMMAND.equals(e.getActionCommand())
					|| PANEL_HIDDEN_COMMAND.equals(e.getActionCommand())) {
				// Forwards refresh and hidden events to each tab that is an ActionListener. The
				// general tab repaints on refresh; the configuration tab rescans serial ports on
				// both commands.
				for (int i = 0; i < tabs.getComponentCount(); i++) {
					if (tabs.getComponent(i) instanceof ActionListener) {
						ActionListener l = (ActionListener) tabs
								.getComponent(i);
						l.actionPerformed(e);
					}
				}
			}
		} catch (UnsupportedOperationException uoEx) {
			JOptionPane
					.showInternalMessageDialog(this, PluginServices
							.getText(this,
									"gps_devide_does_not_support_this_operation"),
							PluginServices.getText(this, "GPS_error"),
							JOptionPane.ERROR_MESSAGE);
		} catch (GPSException ex) {
			JOptionPane.showInternalMessageDialog(this, PluginServices.getText(
					this, "failed_accessing_device"), PluginServices.getText(
					this, "GPS_error"), JOptionPane.ERROR_MESSAGE);
		} catch (NumberFormatException nfEx) {
			// The sample rate is not a whole number.
			JOptionPane.showInternalMessageDialog(this, PluginServices.getText(
					this, "incompatible_parameter_set_please_checkout_settings"),
					PluginServices.getText(this, "GPS_error"), JOptionPane.ERROR_MESSAGE);
		}
	}

	public boolean isGpsWorking() {
		return gps_working;
	}

	private void initialize() {
		this.setLayout(new BorderLayout());

		tabs = new JTabbedPane(JTabbedPane.TOP);
		// Fixed tab order: the general tab first, then the configuration tab.
		tabs.addTab(PluginServices.getText(this, "general"), getGeneralTab());
		tabs
				.addTab(PluginServices.getText(this, "configuration"),
						getConfigTab());
		this.add(tabs, BorderLayout.CENTER);
	}

	private GeneralTab getGeneralTab() {
		if (general == null) {
			general = new GeneralTab();
		}
		return general;
	}

	private ConfigTab getConfigTab() {
		if (config == null) {
			config = new ConfigTab();
		}
		return config;
	}

	/**
	 * Lazy creation of the single panel. Later calls return the same object, so tab state and
	 * currentProtocol persist across openings of the window.
	 */
	public static GPSControlPanel getInstance() {
		if (instance == null) {
			instance = new GPSControlPanel();
		}
		return instance;
	}

	/**
	 * Builds a new 450 by 500 description on each call, titled with the translated panel name.
	 */
	public WindowInfo getWindowInfo() {
		WindowInfo m_WindowInfo = new WindowInfo(5);
		m_WindowInfo.setTitle(PluginServices
				.getText(this, "gps_control_panel"));
		m_WindowInfo.setWidth(450);
		m_WindowInfo.setHeight(500);
		return m_WindowInfo;
	}

	/**
	 * Returns a constant string, so every call gives an equal model object.
	 */
	public Object getWindowModel() {
		return "GPS Control Panel";
	}

	/**
	 * Gets the project from ProjectExtension and returns its documents registered under the view
	 * factory name. These populate the calibration view combo.
	 */
	private ArrayList<ProjectDocument> getCurrentViews() {
		Project p = ((ProjectExtension) PluginServices
				.getExtension(ProjectExtension.class)).getProject();
		return p.getDocumentsByType(ProjectViewFactory.registerName);
	}

	/**
	 * First tab: shows current information got from GPS (speed, position,
	 * etc...)
	 */
	private class GeneralTab extends JPanel implements GPSTaskObserver,
			ActionListener {

		private static final long serialVersionUID = 3663864099011749777L;

		/**
		 * Observer ID built from the serialVersionUID text, which keeps it different from
		 * GPSDisplay's ID.
		 */
		public static final String GENERALTAB_GPS_OBSERVER_ID = ""
				+ serialVersionUID;

		/**
		 * One holder for all six driver listener types. The same instance is added in start and
		 * removed in stop, so removal matches registration.
		 */
		private GPSAllListeners l;

		/**
		 * Created in getTblStatus, which initialize reaches through getBelowPanel and
		 * getJScrollPane. The model therefore exists before any driver event can arrive.
		 */
		private StatusTableModel model;

		private JButton btnStart = null;

		private JButton btnStop = null;

		private CommPortIdentifier port;

		private JPanel buttonsPanel = null;

		private JPanel belowPanel = null;

		private JPanel abovePanel = null;

		private JScrollPane jScrollPane = null;

		private JTable tblStatus = null;

		private Compass compass;

		/**
		 * HTML template for the device label. %S is replaced by "not started", by a gpsbabel
		 * protocol name, or by the device's first info line. Field initializers run before the
		 * constructor body, so initialize can use it.
		 */
		private String deviceLabelText = "<html><b>"
				+ PluginServices.getText(this, "device")
				+ ": </b>%S</html>";

		private JLabel lblDevice;

		private AzimuthAndElevation azimuth = null;

		private JPanel displayPanel = null;

		/**
		 * CONSTRUCTOR
		 */
		public GeneralTab() {
			// The listener holder is built before initialize and keeps a reference back to this
			// tab.
			l = new GPSAllListeners(this);
			initialize();
		}

		/**
		 * This method initializes this
		 */
		private void initialize() {
			this.setLayout(new BorderLayout());

			JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
			// The split is 500 pixels tall, so the divider starts at 500 / 2 = 250, giving the
			// displays and the status table equal halves.
			split.setPreferredSize(new Dimension(300, 500));
			split.setDividerLocation(split.getPreferredSize().height / 2);
			split.setLeftComponent(getAbovePanel());
			split.setRightComponent(getBelowPanel());

			// The device label starts with the translated "not_started" text in place of %S.
			this.add(lblDevice = new JLabel(deviceLabelText.replaceAll(
					"%S",
					PluginServices.getText(this, "not_started"))),
					BorderLayout.NORTH);
			this.add(split, BorderLayout.CENTER);
			this.add(getButtonsPanel(), BorderLayout.SOUTH);
		}

		/**
		 * This method initializes abovePnl
		 * 
		 * @return javax.swing.JPanel
		 */
		private JPanel getAbovePanel() {
			if (abovePanel == null) {
				// abovePanel is assigned before enableNmeaDisplay runs, because that method calls
				// abovePanel.revalidate().
				abovePanel = new JPanel();
				abovePanel.add(getDisplayPanel());
				enableNmeaDisplay();

				JPanel aux = new JPanel(new BorderLayout(0, 0));
				aux.setBorder(BorderFactory.createTitledBorder(null,
						PluginServices.getText(this, "compass"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				JPanel aux2 = new JPanel(new BorderLayout(0, 0));
				aux2.add(compass = new Compass(), BorderLayout.CENTER);
				aux.add(aux2, BorderLayout.CENTER);
				abovePanel.add(aux);

				// The grid is set after both children are added, so getComponentCount gives 2,
				// which makes one row of two columns: display and compass.
				abovePanel.setLayout(new GridLayout(1, abovePanel
						.getComponentCount()));
			}
			return abovePanel;
		}

		public JPanel getDisplayPanel() {
			if (displayPanel == null) {
				displayPanel = new JPanel(new BorderLayout(0, 0));
			}
			return displayPanel;
		}

		public void enableNmeaDisplay() {
			JPanel borderContainer = getDisplayPanel();
			// The display panel holds at most one child. The previous display is removed before
			// the new one is added, and a removed Garmin display stops refreshing.
			if (borderContainer.getComponentCount() > 0) {
				if (borderContainer.getComponent(0) instanceof GPSDisplay)
					((GPSDisplay) borderContainer.getComponent(0)).t.cancel();
				borderContainer.remove(0);
			}
			borderContainer.setBorder(BorderFactory.createTitledBorder(null,
					PluginServices.getText(this, "azimuth_and_elevation"),
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));
			// A new plot is built on each call and stored in azimuth, where
			// satelliteInfoChangedEvent sends satellite data.
			azimuth = new AzimuthAndElevation();
			JPanel innerContainer = new JPanel(new BorderLayout());
			innerContainer.add(azimuth, BorderLayout.CENTER);
			borderContainer.add(innerContainer, BorderLayout.CENTER);

			// Revalidates so the layout picks up the replaced child. This relies on abovePanel
			// already existing, which getAbovePanel ensures before the first call.
			abovePanel.revalidate();
		}

		/**
		 * Follows the same removal rule as enableNmeaDisplay, then adds a GPSDisplay whose refresh
		 * timer starts immediately in its constructor.
		 */
		public void enableGarminDisplay() {
			JPanel container = getDisplayPanel();
			if (container.getComponentCount() > 0) {
				if (container.getComponent(0) instanceof GPSDisplay)
					((GPSDisplay) container.getComponent(0)).t.cancel();
				container.remove(0);
			}
			container.setBorder(BorderFactory.createTitledBorder(null,
					PluginServices.getText(this, "GPS_display"),
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, null, null));

			container.add(new GPSDisplay(), BorderLayout.CENTER);

			abovePanel.revalidate();
		}

		/**
		 * This method initializes belowPnl
		 * 
		 * @return javax.swing.JPanel
		 */
		private JPanel getBelowPanel() {
			if (belowPanel == null) {
				belowPanel = new JPanel(new BorderLayout());
				belowPanel.setBorder(BorderFactory.createTitledBorder(null,
						PluginServices.getText(this, "gps_status"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));
				belowPanel.add(getJScrollPane(), BorderLayout.CENTER);
			}
			return belowPanel;
		}

		/**
		 * This method initializes btnStart
		 * 
		 * @return javax.swing.JButton
		 */
		private JButton getBtnStart() {
			if (btnStart == null) {
				btnStart = new JButton();
				btnStart.setText(PluginServices.getText(this, "start"));
				btnStart.setActionCommand(START_GPS_COMMAND);
				btnStart.addActionListener(GPSControlPanel.this);
			}
			return btnStart;
		}

		/**
		 * This method initializes btnStop
		 * 
		 * @return javax.swing.JButton
		 */
		private JButton getBtnStop() {
			if (btnStop == null) {
				btnStop = new JButton();
				btnStop.setText(PluginServices.getText(this, "stop"));
				btnStop.setActionCommand(STOP_GPS_COMMAND);
				btnStop.addActionListener(GPSControlPanel.this);
			}
			return btnStop;
		}

		/**
		 * Passes this tab as observer, so the end event of GPS_STOP_TASK resets gps_working. Then
		 * all six listeners are unregistered.
		 */
		private void stop() throws GPSException {
			GPSDriver drv = GPSDriver.getInstance();
			drv.stop(this);

			drv.removeAltitudeListener(l);
			drv.removeHeadingListener(l);
			drv.removeLocationListener(l);
			drv.removeSatelliteCountListener(l);
			drv.removeSatelliteInfoListener(l);
			drv.removeSpeedListener(l);
		}

		/**
		 * The arguments are evaluated before driver start runs, so bad number text makes
		 * getPortSpeed or getPeriod throw NumberFormatException first. The file name is null
		 * unless the protocol is Simulation. The port name comes from the saved setting.
		 */
		private void start() throws GPSException,
				UnsupportedGPSProtocolException,
				IncompatibleGPSParameterSetException {

			GPSDriver drv = GPSDriver.getInstance();
			drv.start(GPSControlPanel.this.getConfigTab().getProtocol(),
					GPSControlPanel.this.getConfigTab().getPortName(),
					GPSControlPanel.this.getConfigTab().getPortSpeed(),
					GPSControlPanel.this.getConfigTab().getFileName(),
					GPSControlPanel.this.getConfigTab().getPeriod(), this);

			// Listeners are added only after driver start returns normally. If start throws, none
			// are registered.
			drv.addAltitudeListener(l);
			drv.addHeadingListener(l);
			drv.addLocationListener(l);
			drv.addSatelliteCountListener(l);
			drv.addSatelliteInfoListener(l);
			drv.addSpeedListener(l);
		}

		/**
		 * This method initializes tblStatus
		 * 
		 * @return javax.swing.JTable
		 */
		private JTable getTblStatus() {
			if (tblStatus == null) {
				tblStatus = new JTable();
				tblStatus.setShowHorizontalLines(false);
				// The model is created together with the table. addRow repaints tblStatus, so the
				// table must exist whenever the model does.
				model = new StatusTableModel();
				tblStatus.setModel(model);
			}
			return tblStatus;
		}

		/**
		 * This method initializes buttonsPnl
		 * 
		 * @return javax.swing.JPanel
		 */
		private JPanel getButtonsPanel() {
			if (buttonsPanel == null) {
				FlowLayout flowLayout = new FlowLayout();
				flowLayout.setAlignment(FlowLayout.RIGHT);
				buttonsPanel = new JPanel();
				buttonsPanel.setLayout(flowLayout);
				buttonsPanel.add(getBtnStart(), null);
				// A blank label serves as a spacer between the two buttons.
				buttonsPanel.add(new JLabel("   "), null);
				buttonsPanel.add(getBtnStop(), null);
			}
			return buttonsPanel;
		}

		/**
		 * This method initializes jScrollPane
		 * 
		 * @return javax.swing.JScrollPane
		 */
		private JScrollPane getJScrollPane() {
			if (jScrollPane == null) {
				jScrollPane = new JScrollPane();

				jScrollPane.setViewportView(getTblStatus());

			}
			return jScrollPane;
		}

		/**
		 * Shows the screenshot of the device, refreshed periodically.
		 */
		private class GPSDisplay extends ProgressJPanel implements
				GPSTaskObserver {

            private static final long serialVersionUID = 8583597525470122457L;

            public static final String DISPLAY_GPS_OBSERVER_ID = "" + serialVersionUID;

			/**
			 * Latest screenshot from a finished getscreenshot task. It is null until the first one
			 * arrives and after any recognised failure.
			 */
			private BufferedImage img;

			private JLabel lblUnsupportedOperation = new JLabel(PluginServices
					.getText(this, "html_operation_unsupported_by_device"));

			private JLabel lblGPSException = new JLabel(PluginServices
					.getText(this, "html_screenshot_unavailable"));

			private JLabel lblGPSNotStarted = new JLabel(PluginServices
					.getText(this, "html_gps_not_started"));

			/**
			 * Time of the last screenshot request in milliseconds; 0 means none has been made yet.
			 */
			private long lastTimePainted = 0;

			/**
			 * Minimum gap between screenshot requests. The timer fires every 20000 ms, so each
			 * tick passes this 10000 ms gate, while repaints in between do not issue a request.
			 */
			public long SCREEN_REFRESH_PERIOD = 10000;

			/** Repaints the display until another display replaces it. */
			private Timer t = new Timer();

			public GPSDisplay() {
				setLayout(null);
				add(lblUnsupportedOperation);
				add(lblGPSException);
				add(lblGPSNotStarted);

				TimerTask refreshScreenTask = new TimerTask() {
					public void run() {
						try {
							Point p = GPSDisplay.this.getLocationOnScreen();
							Rectangle r = GPSDisplay.this.getBounds();
							GPSDisplay.this.paintImmediately(p.x, p.y, r.width,
									r.height);
							GPSDisplay.this.repaint();
						} catch (IllegalComponentStateException ex) {
							// not showing on screen yet
						}
					}
				};

				// Starts immediately, then runs every 20000 ms. Each tick forces a repaint, which
				// may request a new screenshot.
				t.schedule(refreshScreenTask, 0, 20000);
			}

            @Override
			protected void paintComponent(Graphics g) {
				super.paintComponent(g);
				((Graphics2D) g).setRenderingHint(
						RenderingHints.KEY_ANTIALIASING,
						RenderingHints.VALUE_ANTIALIAS_ON);

				// A screenshot is requested only when the driver is ready and the gap has passed.
				// Example: a tick at 0 requests one; a repaint at 4000 ms does not; the tick at
				// 20000 ms does. The image arrives later through handleEvent.
				if (GPSDriver.getInstance().isReady()) {
					if (lastTimePainted == 0
							|| System.currentTimeMillis() - lastTimePainted > SCREEN_REFRESH_PERIOD) {
						GPSDriver.getInstance().getScreenShot(this);
						lastTimePainted = System.currentTimeMillis();
					}
				}

				// Fits the image while keeping its aspect ratio. Example: bounds 400x300 (ratio
				// 1.33) and an image of 160x240 (ratio 0.67) give scale 300/240 = 1.25, drawn
				// width 200 and minx = (400 − 200) × 0.5 = 100, a centred strip.
				if (img != null) {
					int minx = 0;
					int miny = 0;
					Rectangle bounds = this.getBounds();
					double ratio = bounds.getWidth() / bounds.getHeight();
					double ratioGPSScreen = (double) img.getWidth()
							/ img.getHeight();
					double scaleImg = 1;

					if (ratio >= ratioGPSScreen) {
						scaleImg = bounds.getHeight() / img.getHeight();
						minx = (int) ((bounds.getWidth() - img.getWidth()
								* scaleImg) * 0.5);
					} else {
						scaleImg = bounds.getWidth() / img.getWidth();
						miny = (int) ((bounds.getHeight() - img.getHeight()
								* scaleImg) * 0.5);
					}

					g.translate(minx, miny);
					((Graphics2D) g).drawRenderedImage(img, AffineTransform
							.getScaleInstance(scaleImg, scaleImg));
					// The translation is undone so that later painting on the same Graphics is not
					// shifted.
					g.translate(-minx, -miny);
				}
			}

			public String getID() {
				return DISPLAY_GPS_OBSERVER_ID;
			}

			/**
			 * Handles only getscreenshot tasks. Progress is set to 0 at begin, the reported value
			 * while running, −1 at the end and −2 on failure. Every event for this task ends in a
			 * repaint.
			 */
			public void handleEvent(GPSTaskEvent evt) {
				if ("getscreenshot".equals(evt.getTask()
						.getID())) {
					GPSGetScreenshot t = (GPSGetScreenshot) evt.getTask();

					if ("TASK_BEGIN_EVENT".equals(evt.getType())) {
						this.setProgress(0);
					} else if ("TASK_NEW_PROGRESS_EVENT".equals(evt
							.getType())) {
						this.setProgress(evt.getProgress());
					} else if ("TASK_END_EVENT".equals(evt.getType())) {
						this.setProgress(-1);
						// A finished screenshot hides only the unsupported-operation label; the
						// other two labels keep their visibility.
						lblUnsupportedOperation.setVisible(false);
						img = t.getScreenshot();
					} else if ("TASK_FAILED_EVENT".equals(evt
							.getType())) {
						this.setProgress(-2);
						Exception e = evt.getException();
						// Exception classes are compared exactly with getClass().equals, so a
						// subclass matches no branch and leaves img and the labels unchanged.
						if (e.getClass().equals(
								UnsupportedOperationException.class)) {
							img = null;
							lblUnsupportedOperation.setBounds(this.getBounds());
							lblUnsupportedOperation.setVisible(true);
							lblGPSNotStarted.setVisible(false);
							lblGPSException.setVisible(false);
						} else if (e.getClass().equals(
								NullPointerException.class)) {
							img = null;
							lblGPSNotStarted.setBounds(this.getBounds());
							lblUnsupportedOperation.setVisible(false);
							lblGPSNotStarted.setVisible(true);
							lblGPSException.setVisible(false);
						} else if (e.getClass().equals(GPSException.class)) {
							img = null;
							lblGPSException.setBounds(this.getBounds());
							lblUnsupportedOperation.setVisible(false);
							lblGPSNotStarted.setVisible(false);
							lblGPSException.setVisible(true);
						}
					}
					repaint();
				}
			}
		}

		public String getID() {
			return GENERALTAB_GPS_OBSERVER_ID;
		}

		/**
		 * Reacts only to task end events. The start, stop and device-info tasks are told apart by
		 * their IDs.
		 */
		public void handleEvent(GPSTaskEvent evt) {

			if (evt.getType() == "TASK_END_EVENT") {

				if ("GPS_START".equals(evt.getTask().getID())) {
					GPSStart t = (GPSStart) evt.getTask();
					// These rows are added on the first start and updated in place on later
					// starts. The file row appears only for Simulation.
					model.putValue(kProtocol, t.getProtocol());
					model.putValue(kPort, t.getPortName());
					model.putValue(kPortSpeed, "" + t.getPortSpeed());
					model.putValue(kPeriod, "" + t.getPeriod());
					if (t.getProtocol().equals("Simulation")) {
						model.putValue(kFileName, t.getFileName());
					}
					
					// Device info is requested with this tab as observer. Its end event is handled
					// in the branch below and fills the device label.
					GPSDriver.getInstance().getDeviceInfo(this);
					GPSControlPanel.this.gps_working = true;
				}
				if ("GPS_STOP_TASK".equals(evt.getTask().getID())) {
					GPSControlPanel.this.gps_working = false;
				}

				if ("GPS_GET_DEVICE_INFO_ID".equals(evt.getTask().getID())) {
					String inf = "";
					GPSGetDeviceInfo t = (GPSGetDeviceInfo) evt.getTask();
					// The tooltip joins all lines, each followed by <br>. Example: lines {"A",
					// "B"} give the tooltip <html>A<br>B<br></html>, while the label shows only
					// "A".
					String[] lines = t.getDeviceInfo();
					for (int i = 0; i < lines.length; i++) {
						inf += lines[i];
						if(i<lines.length){
							inf += "<br>";
						}
					}

					// The label shows only the first line, or nothing when the device returns no
					// lines. The device text is put in literally, '$' and '\' included.
					lblDevice.setText(deviceLabelText.replace(
							"%S",
							lines.length > 0 ? lines[0]
									: ""));
					
					lblDevice.setToolTipText("<html>"+ inf + "</html>");
					
				}
			}
		}

		/**
		 * This model let manage start/stop status fields and current values
		 */
		private class StatusTableModel extends AbstractTableModel {

			private static final long serialVersionUID = 3966325009471082909L;

			/**
			 * keys and values are parallel lists indexed by row, and index maps each key to its
			 * row. All three must change together, and rows are never removed.
			 */
			private ArrayList<String> keys = new ArrayList<String>();

			private ArrayList<String> values = new ArrayList<String>();

			private Hashtable<String, Integer> index = new Hashtable<String, Integer>();

			private String[] columnNames = new String[] {
					PluginServices.getText(this, "field"),
					PluginServices.getText(this, "last_reading") };

			@Override
			public String getColumnName(int colIndex) {
				return columnNames[colIndex];
			}

			/**
			 * An existing key updates its row in place; a new key is appended. Example:
			 * putValue(kSpeed, "3.5") on an empty model returns row 0, and a later
			 * putValue(kSpeed, "4.0") rewrites row 0.
			 */
			public int putValue(String key, String value) {
				int i;

				if (index.containsKey(key)) {
					i = index.get(key);
					values.set(i, value);
				} else {
					i = addRow(new String[] { key, value });
				}

				fireTableRowsUpdated(i, i);
				return i;
			}

			public int addRow(String[] cellValues) {
				// The row number is taken from keys.size() before the append, so it equals the
				// index the new entry receives.
				index.put(cellValues[0], new Integer(keys.size()));
				keys.add(cellValues[0]);
				values.add(cellValues[1]);
				fireTableDataChanged();
				tblStatus.repaint();
				return keys.size() - 1;
			}

			public int getColumnCount() {
				return 2;
			}

			public int getRowCount() {
				return (keys == null) ? 0 : keys.size();
			}

			public Object getValueAt(int rowIndex, int columnIndex) {
				if (columnIndex == 0) {
					return keys.get(rowIndex);
				} else if (columnIndex == 1) {
					return values.get(rowIndex);
				} else {
					return null;
				}
			}
		}

		/**
		 * This class is a holder to update fields automatically. When GPS
		 * send/retrieve information it changes fields.
		 */
		private class GPSAllListeners implements AltitudeChangedListener,
				HeadingChangedListener, LocationChangedListener,
				SatelliteCountChangedListener, SatelliteInfoChangedListener,
				SpeedChangedListener {

			/**
			 * Position in the satellite array shown on the last event. It is advanced before use,
			 * so the first event shows element 1, not element 0.
			 */
			private int roundIndex = 0;

			private GeneralTab p;

			private GPSAllListeners(GeneralTab p) {
				this.p = p;
			}

			public void altitudeChangedEvent(float altitude) {
				p.model.putValue(kAltitude, "" + altitude);
			}

			public void headingChangedEvent(float heading) {
				GPSControlPanel.this.getGeneralTab().compass
						.setCourse((float) ((heading / 360) * 2 * Math.PI));

				p.model.putValue(kCourse, heading + " \u00ba");
			}

			public void locationChangedEvent(GPSPosition newPosition,
					GPSPosition oldPosition) {
				double lat = newPosition.getLatitude();
				double lon = newPosition.getLongitude();

				// Hemisphere letters replace signs. Example: latitude −33.5 and longitude 151.2
				// give "33.5S, 151.2E"; exactly 0 counts as N or E.
				p.model.putValue(kPos, Math.abs(lat)
						+ (lat >= 0 ? "N" : "S") + ", " + Math.abs(lon)
						+ (lon >= 0 ? "E" : "W"));
			}

			public void satelliteCountChangedEvent(int satelliteCount) {
				p.model.putValue(kSatellitesInWindow, "" + satelliteCount);
			}

			public void satelliteInfoChangedEvent(SatelliteInfo[] satelliteInfo) {
				// The plot receives the full array, even an empty one, before the early return for
				// no satellites.
				if (getGeneralTab().azimuth != null) {
					getGeneralTab().azimuth.setSatelliteInfos(satelliteInfo);
				}

				if (satelliteInfo.length == 0) {
					return;
				}

				// shows one satellite per event, cycling through all of them
				roundIndex = ++roundIndex % satelliteInfo.length;
				SatelliteInfo satInfo = satelliteInfo[roundIndex];

				float azimuth = satInfo.getAzimuth();
				float elevation = satInfo.getElevation();
				// PRN is held as a float, so the ID row reads like "12.0".
				float prn = satInfo.getPRN();
				float snr = satInfo.getSNR();
				p.model.putValue(kSatelliteID, prn + "");
				p.model.putValue(new StringBuilder("  ").append(kAzimuth)
						.toString(), "" + azimuth);
				p.model.putValue(new StringBuilder("  ").append(kElevation)
						.toString(), "" + elevation);
				p.model.putValue(new StringBuilder("  ").append(kSignalLevel)
						.toString(), "" + snr);
			}

			public void speedChangedEvent(float speed) {
				p.model.putValue(kSpeed, speed + "");
			}
		}

		/**
		 * Only refresh matters here. The hidden command is ignored by this tab.
		 */
		public void actionPerformed(ActionEvent e) {
			if (REFRESH_PANEL_COMMAND.equals(e.getActionCommand())) {
				repaint();
			}
		}

	}

	/**
	 * Second tab: let user configure the kind of GPS connection: port, speed,
	 * sample, etc...
	 */
	private class ConfigTab extends JPanel implements ActionListener {

		private static final long serialVersionUID = 6988025651584458732L;

		private JComboBox cmbPorts = null;

		private boolean portsFirstTime = true;

		private GridBagLayoutPanel pnlPnlConnConfig = null;

		private JTextField txtSampleRate;

		private JComboBox cmbPortSpeed = null;

		private JLabel lblCalibrate = null;

		private JButton btnCalibrate = null;

		private JComboBox cmbViews = null;

		private JComboBox cmbProtocol;

		private JTextField txtFileName;

		/**
		 * This is the default constructor
		 */
		public ConfigTab() {
			super();
			initialize();
		}

		public int getPeriod() {
			// Throws NumberFormatException for text that is not a whole number, such as "1.5".
			// Both callers catch it and show the parameter error dialog.
			return Integer.parseInt(getTxtSampleRate().getText());
		}

		public String getFileName() {
			// The simulation file is passed only for the Simulation protocol, whatever the field
			// holds.
			if (!"Simulation".equals(this.getProtocol()))
				return null;
			// A relative path is resolved against the process working directory.
			return new File(getTxtFileName().getText()).getAbsolutePath();
		}

		private JTextField getTxtFileName() {
			if (txtFileName == null) {
				txtFileName = new JTextField(10);
				XMLEntity xml = PluginServices.getPluginServices(this)
						.getPersistentXML();
				// Restores the file name saved under gps-simulation-filename. A new name is saved
				// only when the field fires its action, which Enter does; the browse button only
				// changes the text.
				if (xml.contains("gps-simulation-filename")) {
					txtFileName.setText(xml
							.getStringProperty("gps-simulation-filename"));
				}
				txtFileName.setActionCommand(CHANGE_FILE_NAME_FOR_SIMULATION);
				txtFileName.addActionListener(this);
			}
			return txtFileName;

		}

		public int getPortSpeed() {
			// Safe to parse, because the combo is not editable and holds only the numeric strings
			// from getCmbPortSpeed.
			return Integer.parseInt((String) getCmbPortSpeed()
					.getSelectedItem());
		}

		public String getProtocol() {
			return (String) getCmbProtocol().getSelectedItem();
		}

		public String getPortName() {
			// The driver gets the saved port, not the combo's current item. It is null until the
			// combo has fired CHANGE_PORT at least once.
			return this.getSavedPortName();
		}

		private String getSavedPortName() {
			XMLEntity xml = PluginServices.getPluginServices(this)
					.getPersistentXML();
			if (xml.contains("gps-serialPort")) {
				return xml.getStringProperty("gps-serialPort");
			}
			return null;
		}

		/**
		 * This method initializes this
		 * 
		 */
		private void initialize() {

			this.setLayout(new BorderLayout());
			lblCalibrate = new JLabel();
			lblCalibrate.setText(PluginServices.getText(this,
					"html_recalibrate_receiver"));
			this.add(getPnlConnConfig(), BorderLayout.CENTER);

		}

		public WindowInfo getWindowInfo() {
			WindowInfo m_windowInfo = new WindowInfo(4);
			m_windowInfo.setTitle(PluginServices
					.getText(this, "gps_settings"));

			m_windowInfo.setWidth(this.getWidth() + 8);
			m_windowInfo.setHeight(this.getHeight() + 8);
			return m_windowInfo;
		}

		/**
		 * Each setting is saved to the persistent XML as its widget fires; hidden and refresh
		 * commands only rescan the ports.
		 */
		public void actionPerformed(ActionEvent e) {
			if (PANEL_HIDDEN_COMMAND.equals(e.getActionCommand())) {
				updatePorts();
			} else if (REFRESH_PANEL_COMMAND.equals(e.getActionCommand())) {
				updatePorts();
			} else if (CHANGE_PORT_COMMAND.equals(e.getActionCommand())) {
				// Skips saving when the combo is empty, which happens briefly while updatePorts
				// rebuilds the list.
				if (cmbPorts.getModel().getSize() > 0) {
					XMLEntity xml = PluginServices.getPluginServices(this)
							.getPersistentXML();
					xml.putProperty("gps-serialPort", (String) cmbPorts
							.getSelectedItem());
				}
			} else if (CHANGE_FILE_NAME_FOR_SIMULATION.equals(e
					.getActionCommand())) {
				XMLEntity xml = PluginServices.getPluginServices(this)
						.getPersistentXML();
				xml.putProperty("gps-simulation-filename", new File(
						getTxtFileName().getText()).getAbsolutePath());
			} else if (CHANGE_PROTOCOL_COMMAND.equals(e.getActionCommand())) {
				XMLEntity xml = PluginServices.getPluginServices(this)
						.getPersistentXML();
				xml.putProperty("gps-protocol", getProtocol());

				// Choosing Garmin, in any letter case, switches the speed combo to 9600.
				if (this.getProtocol().toLowerCase().equals("garmin")) {
					getCmbPortSpeed().setSelectedItem("9600");
				}
			} else if (CHANGE_PERIOD_COMMAND.equals(e.getActionCommand())) {
				XMLEntity xml = PluginServices.getPluginServices(this)
						.getPersistentXML();
				try {
					xml.putProperty("gps-sampleRate", getPeriod());
				} catch (NumberFormatException nfEx) {
					// Nothing is stored for a rate that is not a whole number.
					JOptionPane.showInternalMessageDialog(this, PluginServices.getText(
							this, "incompatible_parameter_set_please_checkout_settings"),
							PluginServices.getText(this, "GPS_error"), JOptionPane.ERROR_MESSAGE);
				}
			} else if (CHANGE_PORT_SPEED_COMMAND.equals(e.getActionCommand())) {
				XMLEntity xml = PluginServices.getPluginServices(this)
						.getPersistentXML();
				xml.putProperty("gps-serialPortSpeed", getPortSpeed());
			}
		}

		/**
		 * This method initializes pnlPnlConnConfig
		 * 
		 * @return org.solvelin.gui.beans.swing.GridBagLayoutPanel
		 */
		private GridBagLayoutPanel getPnlConnConfig() {
			if (pnlPnlConnConfig == null) {
				pnlPnlConnConfig = new GridBagLayoutPanel();
				pnlPnlConnConfig.setBorder(BorderFactory.createTitledBorder(
						null, PluginServices.getText(this, "port_config"),
						TitledBorder.DEFAULT_JUSTIFICATION,
						TitledBorder.DEFAULT_POSITION, null, null));

				// Rows are added top to bottom: protocol, port, port speed, sample rate, then the
				// simulation file with its browse button.
				pnlPnlConnConfig.addComponent(PluginServices.getText(this,
						"protocol")
						+ ":", getCmbProtocol());

				pnlPnlConnConfig.addComponent(PluginServices.getText(this,
						"port")
						+ ":", getCmbPorts());

				pnlPnlConnConfig.addComponent(PluginServices.getText(this,
						"port_speed")
						+ ":", getCmbPortSpeed());

				pnlPnlConnConfig.addComponent(PluginServices.getText(this,
						"sample_rate")
						+ ":", getTxtSampleRate());

				JPanel aux = new JPanel();

				JButton button = new JButton(PluginServices.getText(this,
						"browse"));

				button.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						// The chooser opens at the path currently typed in the field.
						JFileChooser jfc = new JFileChooser(getTxtFileName()
								.getText());
						if (jfc.showOpenDialog(ConfigTab.this) == JFileChooser.APPROVE_OPTION) {
							getTxtFileName().setText(
									jfc.getSelectedFile().getAbsolutePath());
						}
					}
				});

				aux.add(getTxtFileName());
				aux.add(button);

				pnlPnlConnConfig.addComponent(PluginServices.getText(this,
						"file")
						+ " ("
						+ PluginServices.getText(this, "simulation")
						+ "):", aux);
			}
			return pnlPnlConnConfig;
		}

		private JComboBox getCmbProtocol() {
			if (cmbProtocol == null) {
				// Items are the driver's registered data-processor names followed by the gpsbabel
				// protocol names. The saved gps-protocol value is selected when it is present.
				cmbProtocol = new JComboBox(GPSDriver.DataProcessors
						.keySet().toArray());

				for (int i = 0; i < GpsBabelDriver.getProtocolName().length; i++) {
					cmbProtocol.addItem(GpsBabelDriver.getProtocolName()[i]);
					cmbProtocol.setActionCommand(CHANGE_PROTOCOL_COMMAND);
					cmbProtocol.addActionListener(this);
					XMLEntity xml = PluginServices.getPluginServices(this)
							.getPersistentXML();
					if (xml.contains("gps-protocol")) {
						cmbProtocol.setSelectedItem(xml
								.getStringProperty("gps-protocol"));
					}

				}
			}
			return cmbProtocol;
		}

		/**
		 * This method initializes cmbPorts
		 * 
		 * @return javax.swing.JComboBox
		 */
		private JComboBox getCmbPorts() {
			if (cmbPorts == null) {
				cmbPorts = new JComboBox();
				// The port scan runs in the background. The placeholder added next is replaced
				// when the scan ends, because the set of found names differs from the placeholder
				// set.
				updatePorts();
				cmbPorts.addItem(PluginServices
						.getText(this, "Detecting_ports"));
				// The listener is attached after the placeholder is added. The first addItem on an
				// empty combo selects that item, and attaching earlier would save the placeholder
				// as the port.
				cmbPorts.setActionCommand(CHANGE_PORT_COMMAND);
				cmbPorts.addActionListener(this);
			}
			return cmbPorts;
		}

		private void updatePorts() {
			SwingWorker worker = new SwingWorker() {
				volatile Enumeration<?> portList;

                public Object construct() {
					// construct does the port enumeration; finished reads the result back through
					// getValue.
					return CommPortIdentifier.getPortIdentifiers();
				}

                @Override
				public void finished() {
					super.finished();
					String savedPort = getSavedPortName();
					portList = (Enumeration<?>) getValue();
					HashSet oldList = new HashSet();
					HashSet newList = new HashSet();

					while (portList.hasMoreElements()) {
						CommPortIdentifier port = (CommPortIdentifier) portList
								.nextElement();
						// Keeps serial ports only and drops repeated names; the sorted names then
						// become the new combo items.
						if ((port.getPortType() == CommPortIdentifier.PORT_SERIAL)
								&& !newList.contains(port.getName())) {
							newList.add(port.getName());
						}
					}

					String[] sortedList = (String[]) newList
							.toArray(new String[0]);
					Arrays.sort(sortedList);

					synchronized (cmbPorts) {
						for (int i = 0; i < cmbPorts.getItemCount(); i++)
							oldList.add(cmbPorts.getItemAt(i));

						// The combo is rebuilt only when the set of names changed. A refresh with
						// the same ports keeps the user's selection, and after a rebuild the saved
						// port is selected again when it is still present.
						if (!newList.equals(oldList)) {
							cmbPorts.removeAllItems();
							for (int i = 0; i < sortedList.length; i++) {
								cmbPorts.addItem(sortedList[i]);
								if (savedPort != null
										&& sortedList[i].equals(savedPort))
									cmbPorts.setSelectedItem(sortedList[i]);
							}
						}
					}
				}
			};
			worker.start();
		}

		/**
		 * This method initializes cmbPortSpeed
		 * 
		 * @return javax.swing.JComboBox
		 */
		private JComboBox getCmbPortSpeed() {
			if (cmbPortSpeed == null) {
				cmbPortSpeed = new JComboBox();
				cmbPortSpeed.setEditable(false);

				XMLEntity xml = PluginServices.getPluginServices(this)
						.getPersistentXML();

				String[] speeds = new String[] { "75", "110", "134", "150",
						"300", "600", "1200", "1800", "2400", "4800", "9600",
						"14400", "19200", "38400", "57600", "115200", "230400" };

				// Defaults to 9600 when nothing is saved. A saved speed that is not in the list
				// leaves the first item, 75, selected, because addItem selects the first item of
				// an empty combo.
				int speed = xml.contains("gps-serialPortSpeed") ? xml
						.getIntProperty("gps-serialPortSpeed") : 9600;

				for (int i = 0; i < speeds.length; i++) {

					cmbPortSpeed.addItem(speeds[i]);
					if (Integer.parseInt(speeds[i]) == speed) {
						cmbPortSpeed.setSelectedIndex(i);
					}

				}
				// The listener is attached after filling the combo, so building it does not save a
				// speed.
				cmbPortSpeed.addActionListener(this);
				cmbPortSpeed.setActionCommand(CHANGE_PORT_SPEED_COMMAND);
			}
			return cmbPortSpeed;
		}

		/**
		 * This method initializes txtSampleRate
		 * 
		 * @return javax.swing.JTextField
		 */
		private JTextField getTxtSampleRate() {
			if (txtSampleRate == null) {
				txtSampleRate = new JTextField();

				XMLEntity xml = PluginServices.getPluginServices(this)
						.getPersistentXML();

				// Defaults to 1000 when nothing is saved. The text is later passed to the driver
				// as its period.
				int sampleRate = 1000;

				if (xml.contains("gps-sampleRate")) {
					sampleRate = xml.getIntProperty("gps-sampleRate");
				}

				txtSampleRate.setText("" + sampleRate);
				txtSampleRate.addActionListener(this);
				txtSampleRate.setActionCommand(CHANGE_PERIOD_COMMAND);
			}
			return txtSampleRate;

		}

		/**
		 * This method initializes btnCalibrate
		 * 
		 * @return javax.swing.JButton
		 */
		private JButton getBtnCalibrate() {
			if (btnCalibrate == null) {
				btnCalibrate = new JButton();
				btnCalibrate.addActionListener(new ActionListener() {
					public void actionPerformed(ActionEvent e) {
						ConfigTab.this.calibrate((ProjectView) getCmbViews()
								.getSelectedItem());
					}
				});
				btnCalibrate.setText(PluginServices.getText(this, "calibrate"));
			}
			return btnCalibrate;
		}

		protected void calibrate(ProjectView view) {
			if (view != null) {
				IWindow[] windows = PluginServices.getMDIManager()
						.getAllWindows();
				View v = null;
				// Looks for an open View window whose model equals the chosen view; when several
				// match, the last one wins. If none is open, a new window is created.
				for (int i = 0; i < windows.length; i++) {
					if ((windows[i] instanceof View)
							&& ((View) windows[i]).getModel().equals(view)) {
						v = (View) windows[i];
					}
				}

				if (v == null) {
					v = (View) view.createWindow();
				}
				String toolName = "gpsCalibrator";
				MapControl mc = v.getMapControl();
				mc.getCurrentTool();
				// Switches the view's map control to the gpsCalibrator tool before the window is
				// added to the MDI manager.
				mc.setTool(toolName);

				PluginServices.getMDIManager().addWindow(v);
			}
		}

		/**
		 * This method initializes cmbViews
		 * 
		 * @return javax.swing.JComboBox
		 */
		private JComboBox getCmbViews() {
			if (cmbViews == null) {
				cmbViews = new JComboBox();
				cmbViews.setToolTipText(PluginServices.getText(this,
						"select_the_view_to_do_calibration"));
			}

			// The combo is refilled from the project's current views on every call.
			cmbViews.removeAllItems();

			for (ProjectDocument v : GPSControlPanel.this.getCurrentViews()) {
				cmbViews.addItem(v);
				cmbViews.setEnabled(true);
			}

			// The calibrate button follows the combo's enabled state.
			getBtnCalibrate().setEnabled(cmbViews.isEnabled());
			return cmbViews;
		}
	}

	public void windowActivated() {
		ActionEvent refreshEvent = new ActionEvent(this,
				1, REFRESH_PANEL_COMMAND);
		// Activation is turned into a refresh command, which repaints the general tab and rescans
		// the ports.
		this.actionPerformed(refreshEvent);
	}

	public void windowClosed() {
		ActionEvent refreshEvent = new ActionEvent(this,
				1, PANEL_HIDDEN_COMMAND);
		// Closing sends the hidden command, which only the configuration tab acts on by rescanning
		// the ports.
		this.actionPerformed(refreshEvent);
	}

	/**
	 * @return "NMEA", "Garmin" or the name of a gpsbabel protocol; null if
	 *         not started
	 */
	public String getProtocol() {
		// Also returns any other protocol name registered in GPSDriver.DataProcessors, when that
		// was the one started.
		return currentProtocol;
	}

	public Object getWindowProfile() {
		return null;
	}
}
