/*
 * Builds a wizard tab that downloads waypoints, tracks and routes from a GPS device and turns one
 * kind of them into a shapefile layer. A download button goes through actionPerformed to a
 * download method, which sends the request to either GpsBabelDriver or GPSDriver with this panel
 * as the observer. Each driver reports back through one of the two handleEvent overloads, which
 * drive the tab's progress panel and, when a task ends, refill the matching JList with GPSListItem
 * wrappers. initWizard must run first, because it builds the lists, tabs and output field that
 * isFinisable and getLayer read. getLayer stores the chosen CRS in the plugin's persistent XML and
 * then builds a layer from either the selected items or all items of the tab that is showing.
 */
package org.solvelin.gps.gui;

import com.iver.andami.PluginServices;
import com.iver.andami.messages.NotificationManager;
import com.iver.cit.solvelin.fmap.MapControl;
import com.iver.cit.solvelin.fmap.crs.CRSFactory;
import com.iver.cit.solvelin.fmap.layers.FLayer;
import com.iver.cit.solvelin.gui.WizardPanel;
import com.iver.cit.solvelin.project.documents.view.gui.BaseView;
import com.iver.utiles.DefaultListModel;
import com.iver.utiles.XMLEntity;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListModel;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.cresques.cts.IProjection;
import org.dinopolis.gpstool.gpsinput.GPSRoute;
import org.dinopolis.gpstool.gpsinput.GPSTrack;
import org.dinopolis.gpstool.gpsinput.GPSWaypoint;
import org.solvelin.gps.crs.CrsTransformationPanel;
import org.solvelin.gps.driver.GPSLayerFactory;
import org.solvelin.gps.driver.device.GPSDownloadRoutes;
import org.solvelin.gps.driver.device.GPSDownloadTracks;
import org.solvelin.gps.driver.device.GPSDownloadWaypoints;
import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.driver.gpsbabel.GpsBabelDriver;
import org.solvelin.gps.driver.gpsbabel.taskplanning.TaskEvent;
import org.solvelin.gps.driver.gpsbabel.taskplanning.TaskObserver;
import org.solvelin.gps.driver.gpsbabel.tasks.DownloadRoutes;
import org.solvelin.gps.driver.gpsbabel.tasks.DownloadTracks;
import org.solvelin.gps.driver.gpsbabel.tasks.DownloadWaypoints;
import org.solvelin.gps.taskplanning.GPSTaskEvent;
import org.solvelin.gps.taskplanning.GPSTaskObserver;
import org.solvelin.gui.beans.openfile.FileTextField;
import org.solvelin.gui.beans.swing.GridBagLayoutPanel;
import org.solvelin.gui.beans.swing.JButton;

public class TracksAndWaypoints extends WizardPanel implements
		GPSTaskObserver, TaskObserver, ActionListener, ComponentListener  {
	/**
	 * Action commands set on the buttons. actionPerformed acts only on the three download
	 * commands; the radio buttons' commands just lead to a state refresh.
	 */
	public static final String DOWNLOAD_WAYPOINTS_COMMAND = "DOWNLOAD_WAYPOINTS";
	public static final String DOWNLOAD_TRACKS_COMMAND = "DOWNLOAD_TRACKS";
	public static final String DOWNLOAD_ROUTES_COMMAND = "DOWNLOAD_ROUTES";	
	public static final String PLOT_SELECTED_COMMAND = "PLOT_SELECTED";	
	public static final String PLOT_ALL_COMMAND = "PLOT_ALL";
	public static final String PLOT_ALL_WAYPOINTS_COMMAND = "PLOT_ALL_WAYPOINS";
	public static final String PLOT_ALL_ROUTES_COMMAND = "PLOT_ALL_ROUTES";
	public static final String PLOT_ALL_TRACKS_COMMAND = "PLOT_ALL_TRACKS";	
		
	
	private static final long serialVersionUID = -6758664268931855424L;
	/**
	 * Returned by getID as this observer's identity. It is the serialVersionUID's digits written
	 * as a string.
	 */
	public static final String TRACKSANDWAYPOINTSTAB_GPS_OBSERVER_ID = "-6758664268931855424";
	
	private JButton btnDownloadWaypoints;
	private JButton btnDownloadTracks;
	private JButton btnDownloadRoutes;
	/**
	 * Radio pair kept in one ButtonGroup built by getIncludesPanel. getLayer reads which one is
	 * selected to choose between the selected list items and all of them.
	 */
	private JRadioButton btnPlotSelected;
	private JRadioButton btnPlotAll;

	
	/**
	 * Titled tab panels, one per kind of GPS data. handleEvent picks one by task ID to show
	 * progress, and getLayer compares the tab pane's selected component with them by identity.
	 */
	private ProgressJPanel waypointPanel;
	private ProgressJPanel trackPanel;
	private ProgressJPanel routePanel;    
	
	/**
	 * Filled only by updateList when a download ends. Their models hold GPSListItem objects, which
	 * getLayer casts back to the GPS types.
	 */
	private JList lstTracks;
	private JList lstWaypoints;
	private JList lstRoutes;
	/**
	 * Built once by getCrsSelPnl from the persisted CRS settings. Its source projection is the CRS
	 * given to every layer that getLayer creates.
	 */
	private CrsTransformationPanel pnlCrs = null;
	
	private JTabbedPane tabbedPane;
	
	/**
	 * Created lazily by getOutputTextField. Its selected file is the shapefile target, and having
	 * one is a condition in isFinisable.
	 */
	private FileTextField outputFileField = null;
	private GridBagLayoutPanel includesPanel = null;
	
	
	
	
	/**
	 * One request: to GpsBabelDriver when the control panel's protocol is one of
	 * GpsBabelDriver.getProtocolName(), to GPSDriver otherwise. A null protocol always goes to
	 * GPSDriver. Results arrive later through handleEvent.
	 */
	public void downloadRoutes(){
	    String port = GPSControlPanel.getInstance().getProtocol();
	    if (port !=null && Arrays.asList(GpsBabelDriver.getProtocolName()).contains(port)){
	            GpsBabelDriver.getInstance().downloadRoutes(this,port);
	    }
	    else{
	            GPSDriver.getInstance().downloadRoutes(this);
	    }
	}
	/**
	 * Uses the same dispatch as downloadRoutes. List.contains matches the protocol against the
	 * GpsBabelDriver names with equals; on a match the protocol is passed along, otherwise
	 * GPSDriver is asked without one.
	 */
	public void downloadTracks(){
	    String port = GPSControlPanel.getInstance().getProtocol();
	    if (port !=null && Arrays.asList(GpsBabelDriver.getProtocolName()).contains(port)){
	            GpsBabelDriver.getInstance().downloadTracks(this,port);
	    }
	    else{
	            GPSDriver.getInstance().downloadTracks(this);
	    }
	}
	
	/**
	 * Uses the same dispatch for waypoints. The two drivers report back with different task IDs
	 * and event classes, which is why handleEvent comes in two forms.
	 */
	public void downloadWaypoints(){
	    String port = GPSControlPanel.getInstance().getProtocol();
	    if (port !=null && Arrays.asList(GpsBabelDriver.getProtocolName()).contains(port)){
	             GpsBabelDriver.getInstance().downloadWaypoints(this,port);
	    }
	    else{
	             GPSDriver.getInstance().downloadWaypoints(this);
	    }
	}
	
	/**
	 * Replaces the whole model with a new one that wraps each element in a GPSListItem, so earlier
	 * results and selections are dropped. A null list leaves the old model in place. An element
	 * that is not a waypoint, track or route makes GPSListItem throw IllegalArgumentException
	 * before the model is replaced.
	 */
	private void updateList(JList targetList, List<?> elements) {
		if (elements != null) {
			ArrayList<GPSListItem> items = new ArrayList<GPSListItem>();
			for (Object elem : elements) {
				items.add((new GPSListItem(elem)));
			}

			targetList.setModel(new DefaultListModel(items));
		}
	}
	
	/**
	 * This method initializes this panel.
	 */
	private void initialize(){
		this.setTabName(PluginServices.getText(this, "GPS_download"));

		this.setLayout(new BorderLayout());

		this.trackPanel = new ProgressJPanel(new BorderLayout(10, 10));
		this.trackPanel.setBorder(BorderFactory.createTitledBorder(null, PluginServices.getText(this, "tracks"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		this.waypointPanel = new ProgressJPanel(new BorderLayout(10, 10));
		this.waypointPanel.setBorder(BorderFactory.createTitledBorder(null, PluginServices.getText(this, "waypoints"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));

		this.routePanel = new ProgressJPanel(new BorderLayout(10, 10));
		this.routePanel.setBorder(BorderFactory.createTitledBorder(null, PluginServices.getText(this, "routes"), TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, null, null));
		
		this.lstTracks = new JList();
		this.lstWaypoints = new JList();
		this.lstRoutes = new JList();
		
		JScrollPane scrTrack = new JScrollPane(this.lstTracks);
		JScrollPane scrWaypoint = new JScrollPane(this.lstWaypoints);
		JScrollPane scrRoute = new JScrollPane(this.lstRoutes);
		
		this.trackPanel.add(scrTrack, BorderLayout.CENTER);
		this.waypointPanel.add(scrWaypoint, BorderLayout.CENTER);
		this.routePanel.add(scrRoute, BorderLayout.CENTER);
		
		JPanel trackButtonsPnl = new JPanel();
		trackButtonsPnl.setLayout(new BoxLayout(trackButtonsPnl,BoxLayout.Y_AXIS));
		JPanel waypointButtonsPnl = new JPanel();
		waypointButtonsPnl.setLayout(new BoxLayout(waypointButtonsPnl,BoxLayout.Y_AXIS));
		JPanel routeButtonsPnl = new JPanel();
		routeButtonsPnl.setLayout(new BoxLayout(routeButtonsPnl,BoxLayout.Y_AXIS));
		
		trackButtonsPnl.add(getBtnDownloadTracks());
		waypointButtonsPnl.add(getBtnDownloadWaypoints());
		routeButtonsPnl.add(getBtnDownloadRoutes());
		
		ArrayList<JPanel> buttonPanels = new ArrayList<JPanel>();
		buttonPanels.add(trackButtonsPnl);
		buttonPanels.add(waypointButtonsPnl);
		buttonPanels.add(routeButtonsPnl);		
		ArrayList<JButton> buttons = new ArrayList<JButton>();

		// Gives every download button the largest preferred width and the largest preferred height
		// found among them, so all three tabs show buttons of one size. For example, preferred
		// sizes of 120x25, 140x25 and 130x27 give 140x27 for all three.
		Dimension sz = new Dimension();

		for (JPanel panel: buttonPanels) {
			for (int i = 0; i < panel.getComponentCount(); i++) {
				if (panel.getComponent(i) instanceof JButton) {
					JButton btn = (JButton)panel.getComponent(i);
					sz.setSize(java.lang.Math.max(sz.width, btn.getPreferredSize().getWidth()), 
							   java.lang.Math.max(sz.height, btn.getPreferredSize().getHeight()));
					buttons.add(btn);
				}
			}			
		}			
		
		for (JButton button: buttons) {
			button.setPreferredSize(sz);
			button.setSize(sz);
		}		
				
		this.trackPanel.add(trackButtonsPnl, BorderLayout.EAST);
		this.waypointPanel.add(waypointButtonsPnl, BorderLayout.EAST);
		this.routePanel.add(routeButtonsPnl, BorderLayout.EAST);
		// Tabs are ordered waypoints, tracks, routes. getLayer depends on which panel object is
		// showing, not on the tab index.
		this.tabbedPane = new JTabbedPane();
		this.tabbedPane.addTab(PluginServices.getText(this, "waypoints"), this.waypointPanel);
		this.tabbedPane.addTab(PluginServices.getText(this, "tracks"),    this.trackPanel);
		this.tabbedPane.addTab(PluginServices.getText(this, "routes"),    this.routePanel);
		
		this.add(tabbedPane, BorderLayout.CENTER);
		
		// The south area holds the CRS panel, the output file field and the include choice, and
		// all three tabs share them.
		GridBagLayoutPanel pnlSouth = new GridBagLayoutPanel();		
		pnlSouth.addComponent(this.getCrsSelPnl(), new Insets(15, 0, 0, 15));
		pnlSouth.addComponent(PluginServices.getText(this, "Output_file"), this.getOutputTextField(), GridBagConstraints.HORIZONTAL, new Insets(5, 15, 5, 15));
		pnlSouth.addComponent(getIncludesPanel(), GridBagConstraints.HORIZONTAL, new Insets(5, 15, 15, 15));
		add(pnlSouth, BorderLayout.SOUTH);
	}
	
	/**
	 * Built once. Putting both radio buttons in one ButtonGroup means selecting one clears the
	 * other, and the all-elements option starts selected.
	 */
	private JPanel getIncludesPanel() {
		if (this.includesPanel == null) {
			includesPanel = new GridBagLayoutPanel();		
			Border border = BorderFactory.createTitledBorder(PluginServices.getText(this, "Include___"));
			includesPanel.setBorder(border);
			includesPanel.addComponent("", getBtnPlotAll());
			includesPanel.addComponent("", getBtnPlotSelected());
			ButtonGroup gr = new ButtonGroup();
			gr.add(getBtnPlotAll());
			gr.add(getBtnPlotSelected());
			getBtnPlotAll().setSelected(true);
		}
		return includesPanel;
	}
	
	/**
	 * Writes three keys that getCrsSelPnl reads the next time: the source projection's full code,
	 * its abbreviation and, when a map control is found, the view projection's abbreviation.
	 */
	private void saveGpsProjection() {
		XMLEntity xml = PluginServices.getPluginServices(this).getPersistentXML();
		xml.putProperty("last-gsp-import-transformation", getCrsSelPnl().getSourceProjection().getFullCode());
		xml.putProperty("last-gsp-crs", getCrsSelPnl().getSourceProjection().getAbrev());
		
		if (getTargetMapControl() != null) {
			xml.putProperty("last-view-gps-crs", getTargetMapControl().getProjection().getAbrev());
		}
	}
	
	/**
	 * Read each time getLayer builds a layer, so it reflects whatever the CRS panel holds at that
	 * moment.
	 */
	private IProjection getGpsProjection() {
		return getCrsSelPnl().getSourceProjection();
	}
	
	/**
	 * Built once. Whether it is enabled is decided here from GPSDriver readiness and from the
	 * control panel's protocol compared with GpsBabelDriver's protocol names; nothing else in this
	 * class changes it afterwards.
	 */
	private JButton getBtnDownloadWaypoints(){
		if (this.btnDownloadWaypoints == null) {
			this.btnDownloadWaypoints = new JButton(PluginServices.getText(this, "download_waypoints"));
			this.btnDownloadWaypoints.setActionCommand(DOWNLOAD_WAYPOINTS_COMMAND);
			this.btnDownloadWaypoints.addActionListener(this);
			for(int i=0;i<GpsBabelDriver.getProtocolName().length;i++){
			    this.btnDownloadWaypoints.setEnabled(GPSDriver.getInstance().isReady() || (GPSControlPanel.getInstance().getProtocol() != null && GPSControlPanel.getInstance().getProtocol().equals(GpsBabelDriver.getProtocolName()[i])));			    
			    if (GPSControlPanel.getInstance().getProtocol()==GpsBabelDriver.getProtocolName()[i]){
	                break;
			    }
	        }
		}
		return btnDownloadWaypoints;
	}
	
	/**
	 * Built once, using the same enabling rule as the waypoint download button.
	 */
	private JButton getBtnDownloadTracks(){
		if (this.btnDownloadTracks== null) {
			this.btnDownloadTracks = new JButton(PluginServices.getText(this, "download_tracks"));
			this.btnDownloadTracks.setActionCommand(DOWNLOAD_TRACKS_COMMAND);
			this.btnDownloadTracks.addActionListener(this);
			for(int i=0;i<GpsBabelDriver.getProtocolName().length;i++){
			    this.btnDownloadTracks.setEnabled(GPSDriver.getInstance().isReady() || (GPSControlPanel.getInstance().getProtocol() != null && GPSControlPanel.getInstance().getProtocol().equals(GpsBabelDriver.getProtocolName()[i])));			    
	            if (GPSControlPanel.getInstance().getProtocol()==GpsBabelDriver.getProtocolName()[i]){
	                break;
	            }
	        }
		}
		return btnDownloadTracks;
	}
	
	/**
	 * Built once, using the same enabling rule as the waypoint download button.
	 */
	private JButton getBtnDownloadRoutes(){
		if (this.btnDownloadRoutes == null) {
			this.btnDownloadRoutes = new JButton(PluginServices.getText(this, "download_routes"));
			this.btnDownloadRoutes.setActionCommand(DOWNLOAD_ROUTES_COMMAND);
			this.btnDownloadRoutes.addActionListener(this);			
			for(int i=0;i<GpsBabelDriver.getProtocolName().length;i++){
                this.btnDownloadRoutes.setEnabled(GPSDriver.getInstance().isReady() || (GPSControlPanel.getInstance().getProtocol() != null && GPSControlPanel.getInstance().getProtocol().equals(GpsBabelDriver.getProtocolName()[i])));
                if (GPSControlPanel.getInstance().getProtocol()==GpsBabelDriver.getProtocolName()[i]){
                    break;
                }
            }
		}
		return btnDownloadRoutes;
	}
		
	/**
	 * Choosing this option only refreshes the wizard state through actionPerformed. getLayer reads
	 * the selection when the layer is built.
	 */
	private JRadioButton getBtnPlotSelected(){
		if (this.btnPlotSelected == null) {
			this.btnPlotSelected = new JRadioButton(PluginServices.getText(this, "include_just_selected_elements"));
			this.btnPlotSelected.setActionCommand(PLOT_SELECTED_COMMAND);
			this.btnPlotSelected.addActionListener(this);
		}
		return btnPlotSelected;
	}
	
	private JRadioButton getBtnPlotAll(){
		if (this.btnPlotAll == null) {
			this.btnPlotAll = new JRadioButton(PluginServices.getText(this, "include_all"));
			this.btnPlotAll.setActionCommand(PLOT_ALL_COMMAND);
			this.btnPlotAll.addActionListener(this);
		}
		return btnPlotAll;
	}
	
	
	/**
	 * Built once. Each "selectedFileChanged" property change re-evaluates isFinisable and reports
	 * the result through callStateChanged.
	 */
	private FileTextField getOutputTextField() {
		if (this.outputFileField == null) {
			this.outputFileField = new FileTextField();
			Filternew filtro = new Filternew();
			this.outputFileField.setFileFilter(filtro);
			this.outputFileField.addPropertyChangeListener("selectedFileChanged",
					new PropertyChangeListener() {

						public void propertyChange(PropertyChangeEvent evt) {
							callStateChanged(isFinisable());
						}

					});
		}
		return outputFileField;
	}
	
	/**
	 * Chooses the starting GPS CRS from the persisted keys. Without "last-gsp-crs" it uses
	 * EPSG:4326. With that key it uses the saved abbreviation, and when "last-view-gps-crs" equals
	 * the current view's abbreviation and a saved import transformation exists, it uses that full
	 * code instead. If looking up the full code throws, it falls back to EPSG:4326.
	 */
	private CrsTransformationPanel getCrsSelPnl() {
		if (pnlCrs == null) {
			XMLEntity xml = PluginServices.getPluginServices(this)
					.getPersistentXML();

			IProjection gpsCrs = null; 
			// Requires getTargetMapControl to return a map control, because the view projection is
			// read on every path.
			IProjection targetViewCrs = getTargetMapControl().getProjection();

			if (xml.contains("last-gsp-crs")) {
				String lastGpsCrs = xml.getStringProperty("last-gsp-crs");
				gpsCrs = CRSFactory.getCRS(lastGpsCrs);

				if (xml.contains("last-view-gps-crs")) {
					String lastViewCrs = xml
							.getStringProperty("last-view-gps-crs");

					String targetViewCrsStr = targetViewCrs.getAbrev();

					// The saved transformation is reused only for the same view CRS it was saved
					// with; for example, a view saved under one abbreviation and now under another
					// keeps just the plain saved GPS CRS.
					if (lastViewCrs.equals(targetViewCrsStr)) {
						if (xml.contains("last-gsp-import-transformation")) {
							String lastImportTransformation = xml
									.getStringProperty("last-gsp-import-transformation");

							try {
								gpsCrs = CRSFactory
										.getCRS(lastImportTransformation);
							} catch (Exception ex) {
								PluginServices.getLogger().error("", ex);
								gpsCrs = CRSFactory.getCRS("EPSG:4326");
							}
						}
					}
				}
			} else {
				gpsCrs = CRSFactory.getCRS("EPSG:4326");
			}

			pnlCrs = new CrsTransformationPanel(gpsCrs, targetViewCrs);

		}

		return pnlCrs;
	}

	public String getID() {
		return TRACKSANDWAYPOINTSTAB_GPS_OBSERVER_ID;
	}

	/**
	 * A download command starts a request whose results arrive later through handleEvent. Every
	 * action, including the radio buttons, then re-checks isFinisable, although the lists change
	 * only when a task ends.
	 */
	public void actionPerformed(ActionEvent e) {
		if (DOWNLOAD_WAYPOINTS_COMMAND.equals(e.getActionCommand())) {
			downloadWaypoints();
		} else if (DOWNLOAD_TRACKS_COMMAND.equals(e.getActionCommand())) {
			downloadTracks();
		} else if (DOWNLOAD_ROUTES_COMMAND.equals(e.getActionCommand())) {
			downloadRoutes();
		}
		
		callStateChanged(isFinisable());		
	}
	
	
	
	/**
	 * Wraps a downloaded waypoint, track or route for a JList. The constructor rejects any other
	 * type, toString gives the identification shown as the row text, and getObject hands the
	 * original back to getLayer.
	 */
	private class GPSListItem {
		private Object object;
		
		public GPSListItem(Object gpsObject) {
			if (!(gpsObject instanceof GPSWaypoint) && 
				!(gpsObject instanceof GPSTrack) &&
				!(gpsObject instanceof GPSRoute)) {

				throw new IllegalArgumentException("Attempted to create an item with an invalid object");

			}
			
			object = gpsObject;
		}
		
		public Object getObject() {
			return object;
		}
		
		public String toString(){
			if (object instanceof GPSWaypoint) {
			    return ((GPSWaypoint)object).getIdentification();
			}
			if (object instanceof GPSTrack) {
				return ((GPSTrack)object).getIdentification();
			}
			if (object instanceof GPSRoute) {
				return ((GPSRoute)object).getIdentification();
			}
			// Not reached for items made by the constructor, since it accepts only the three GPS
			// types.
			return "<invalid>";
		}
	}


	public void execute() {
		
	}



	/* (non-Javadoc)
	 * @see com.iver.cit.solvelin.gui.WizardPanel#initWizard()
	 */
	public void initWizard() {
		// Builds the components before registering as component listener, so componentShown can
		// read the lists and the file field.
		initialize();
		this.addComponentListener(this);		
	}

	/* (non-Javadoc)
	 * @see com.iver.cit.solvelin.gui.WizardPanel#getLayer()
	 */
	public FLayer getLayer() {
		// Saves the CRS choice first, so it is stored even when null is returned.
		saveGpsProjection();
		// Requires a selected file. A path without a ".shp" ending, in any letter case, gets one
		// appended: "tracks" becomes "tracks.shp", while "Tracks.SHP" stays unchanged.
		File selectedFile = getOutputTextField().getSelectedFile();
		if (!selectedFile.getPath().toLowerCase().endsWith(".shp")){
		    selectedFile = new File(selectedFile.getPath()+".shp");
		}
	   
		// Only the tab that is showing is exported. With the selected-elements option, the list's
		// selected values are unwrapped, so an empty selection passes an empty array to the
		// factory.
		if (getBtnPlotSelected().isSelected()) {
			if (tabbedPane.getSelectedComponent() == waypointPanel) {
				Object [] w = lstWaypoints.getSelectedValues();
				GPSWaypoint [] waypoints = new GPSWaypoint[w.length];
				for (int i=0; i < waypoints.length; i++) {
					waypoints[i] = (GPSWaypoint) ((GPSListItem) w[i]).getObject();
				}
				
				return GPSLayerFactory.createWayPointsLayer(selectedFile,getGpsProjection(),waypoints);
			} else if (tabbedPane.getSelectedComponent() == trackPanel) {
				Object [] t = lstTracks.getSelectedValues();
				GPSTrack [] tracks = new GPSTrack[t.length];
				for (int i=0; i < tracks.length; i++) {
					tracks[i] = (GPSTrack) ((GPSListItem) t[i]).getObject();
				}
				return GPSLayerFactory.createTracksLayer(selectedFile,getGpsProjection(),tracks);
			} else if (tabbedPane.getSelectedComponent() == routePanel) {
				Object [] r = lstRoutes.getSelectedValues();
				GPSRoute [] routes = new GPSRoute[r.length];
				for (int i=0; i < routes.length; i++) {
					routes[i] = (GPSRoute) ((GPSListItem) r[i]).getObject();
				}
				
				return GPSLayerFactory.createRoutesLayer(selectedFile,getGpsProjection(),routes);				
			}
			
		} else if (getBtnPlotAll().isSelected()) {
			// With the all-elements option, every model entry of the showing tab's list is
			// unwrapped in list order.
			if (tabbedPane.getSelectedComponent() == waypointPanel) {
				ListModel m = lstWaypoints.getModel();
				GPSWaypoint [] waypoints = new GPSWaypoint[m.getSize()];
				for (int i=0; i < waypoints.length; i++) {
					waypoints[i] = (GPSWaypoint) ((GPSListItem) m.getElementAt(i)).getObject();
				}
				
				return GPSLayerFactory.createWayPointsLayer(selectedFile,getGpsProjection(),waypoints);
			} else if (tabbedPane.getSelectedComponent() == trackPanel) {
				ListModel m = lstTracks.getModel();
				GPSTrack [] tracks = new GPSTrack[m.getSize()];
				for (int i=0; i < tracks.length; i++) {
					tracks[i] = (GPSTrack) ((GPSListItem) m.getElementAt(i)).getObject();
				}
				return GPSLayerFactory.createTracksLayer(selectedFile,getGpsProjection(),tracks);
			} else if (tabbedPane.getSelectedComponent() == routePanel) {
				ListModel m = lstRoutes.getModel();
				GPSRoute [] routes = new GPSRoute[m.getSize()];
				for (int i=0; i < routes.length; i++) {
					routes[i] = (GPSRoute) ((GPSListItem) m.getElementAt(i)).getObject();
				}
				return GPSLayerFactory.createRoutesLayer(selectedFile,getGpsProjection(),routes);				
			}		
		}
		
		// Reached when neither radio button is selected or when the showing component matches none
		// of the three panels.
		return null;
	}
	
	/**
	 * Prefers the wizard's own map control, otherwise uses the active window's map control if that
	 * window is a BaseView, and returns null when neither exists.
	 */
	private MapControl getTargetMapControl() {
		
		if (this.getMapCtrl() != null) {
			return this.getMapCtrl();
		}
			
		if (PluginServices.getMDIManager().getActiveWindow() instanceof BaseView) {
			BaseView view = (BaseView) PluginServices.getMDIManager().getActiveWindow();			
			return view.getMapControl();
		} 
		
		return null;
		
	}

	/* (non-Javadoc)
	 * @see com.iver.cit.solvelin.gui.WizardPanel#isFinisable()
	 */
	public boolean isFinisable() {

		// True only when an output file with a non-empty path is chosen and at least one of the
		// three lists has items. For example, two downloaded waypoints and no tracks or routes is
		// enough.
		if (outputFileField.getSelectedFile() != null && 
			!outputFileField.getSelectedFile().getPath().equals("")) {
		
			if (lstRoutes.getModel().getSize() > 0 ||
				lstWaypoints.getModel().getSize() > 0 ||
				lstTracks.getModel().getSize() > 0	) {
				return true;
			}
			
		}
		return false;
	}


	public void componentHidden(ComponentEvent e) {
		
	}
	
	public void componentMoved(ComponentEvent e) {	
	}

	public void componentResized(ComponentEvent e) {
	}

	/**
	 * Re-checks whether the wizard can finish each time the panel becomes visible.
	 */
	public void componentShown(ComponentEvent e) {
		callStateChanged(isFinisable());
	}


	/**
	 * Handles events from the gpsbabel task classes, which are matched by the IDs
	 * DownloadWaypoints, DownloadTracks and DownloadRoutes. An unknown ID gets no progress
	 * display, but a failure is still reported.
	 */
	public void handleEvent(TaskEvent event) {		
		ProgressJPanel destPanel = null;
		
		if ("DownloadWaypoints".equals(event.getTask().getID())) {
			destPanel = waypointPanel;
		} else if ("DownloadTracks".equals(event.getTask().getID())) {
			destPanel = trackPanel;
		} else if ("DownloadRoutes".equals(event.getTask().getID())) {
			destPanel = routePanel;
		}		
				
		// event types: 0 = begin, 5 = ignored, 1 = ended, 4 = ended with error
		if (TaskEvent.TASK_BEGIN_EVENT == event.getType()) {
			if (destPanel != null) {
				destPanel.setUndefinedProgressMode(true);
			}
			
		} else if (TaskEvent.TASK_NEW_PROGRESS_EVENT == event.getType()){
			// Nothing to do
			
		} else if (TaskEvent.TASK_END_EVENT == event.getType()) {
			
			if (destPanel != null) {

				// On end, the indefinite mode is turned off and progress is set to -1; then the
				// task is cast to its download class so its results can be read.
				destPanel.setUndefinedProgressMode(false);
				destPanel.setProgress(-1);
				destPanel.repaint();
			}
						

			if ("DownloadWaypoints".equals(event.getTask().getID())) {
				List<GPSWaypoint> waypoints = ((DownloadWaypoints)event.getTask()).getWaypoints();
				updateList(lstWaypoints, waypoints);
			} else if ("DownloadTracks".equals(event.getTask().getID())) {
				List<GPSTrack> tracks = ((DownloadTracks)event.getTask()).getTracks();
				updateList(lstTracks, tracks);
			} else if ("DownloadRoutes".equals(event.getTask().getID())) {
				List<GPSRoute> routes = ((DownloadRoutes)event.getTask()).getRoutes();
				updateList(lstRoutes, routes);
			}			
				
			callStateChanged(isFinisable());
		} else if (TaskEvent.TASK_FAILED_EVENT == event.getType()){			
			if (destPanel != null) {
				destPanel.setUndefinedProgressMode(false);
				destPanel.setProgress(-2);
			}
			NotificationManager.addError("Error in GPS operation", event.getExcp());			
		}
	}


	/**
	 * Handles events from the device driver's tasks, whose IDs are getwaypoints, gettracks and
	 * getroutes and whose types are strings. The type maps to one progress value: 0 on begin, the
	 * event's own value on progress, -1 on end and -2 on failure; any other type leaves -1. That
	 * value is applied once at the end, and only when the ID matched a panel.
	 */
	public void handleEvent(GPSTaskEvent evt) {
		ProgressJPanel destPanel = null;
		int progress = -1;
		if ("getwaypoints".equals(evt.getTask().getID())) {
			destPanel = waypointPanel;
		} else if ("gettracks".equals(evt.getTask().getID())) {
			destPanel = trackPanel;
		} else if ("getroutes".equals(evt.getTask().getID())) {
			destPanel = routePanel;
		}
		
		
		if ("TASK_BEGIN_EVENT".equals(evt.getType())) {
			progress = 0;
		} else if ("TASK_NEW_PROGRESS_EVENT".equals(evt.getType())) {
			progress = evt.getProgress();			
		} else if ("TASK_END_EVENT".equals(evt.getType())) {
			progress = -1;

			// On end, the task is cast to its download class, and its list replaces the matching
			// JList's model before isFinisable is checked again.
			if ("getwaypoints".equals(evt.getTask().getID())) {
				List<GPSWaypoint> waypoints = ((GPSDownloadWaypoints)evt.getTask()).getWaypoints();
				updateList(lstWaypoints, waypoints);
			} else if ("gettracks".equals(evt.getTask().getID())) {
				List<GPSTrack> tracks = ((GPSDownloadTracks)evt.getTask()).getTracks();
				updateList(lstTracks, tracks);
			} else if ("getroutes".equals(evt.getTask().getID())) {
				List<GPSRoute> routes = ((GPSDownloadRoutes)evt.getTask()).getRoutes();
				updateList(lstRoutes, routes);
			}

			callStateChanged(isFinisable());
		} else if ("TASK_FAILED_EVENT".equals(evt.getType())) {
			progress = -2;
		}
		
		if (destPanel != null) {
			destPanel.setProgress(progress);
			// Repaints this whole panel, not only the progress panel.
			repaint();
		}
		
	}

}
