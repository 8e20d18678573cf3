/*
 * Uploads the active view's selected vector layer to a GPS device through a three-page wizard.
 * execute picks one of two finish actions, GpsBabel or plain GPS driver, by checking whether the
 * control panel's selected protocol is a GpsBabel protocol name. It then adds the pages, sizes the
 * window and opens it. isEnabled gates the action on that same protocol test, on the driver being
 * ready, and on a single active non-polygon vector layer. isVisible only requires an active View.
 */
package org.solvelin.gps;

import com.iver.andami.PluginServices;
import com.iver.andami.messages.NotificationManager;
import com.iver.andami.plugins.Extension;
import com.iver.cit.solvelin.fmap.MapContext;
import com.iver.cit.solvelin.fmap.core.FShape;
import com.iver.cit.solvelin.fmap.layers.FLayer;
import com.iver.cit.solvelin.fmap.layers.FLyrVect;
import com.iver.cit.solvelin.gui.simpleWizard.SimpleWizard;
import com.iver.cit.solvelin.project.documents.view.gui.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import javax.swing.ImageIcon;

import jwizardcomponent.JWizardPanel;

import org.solvelin.exceptions.BaseException;
import org.solvelin.gps.driver.device.GPSDriver;
import org.solvelin.gps.driver.gpsbabel.GpsBabelDriver;
import org.solvelin.gps.driver.gpsbabel.GpsBabelUploadWizardFinishAction;
import org.solvelin.gps.gui.GPSControlPanel;
import org.solvelin.gps.gui.wizard.GPSUploadWizardFinishAction;
import org.solvelin.gps.gui.wizard.UploadData1;
import org.solvelin.gps.gui.wizard.UploadData2;
import org.solvelin.gps.gui.wizard.UploadData3;

public class GPSUploadDataExtension extends Extension {

	public void execute(String actionCommand) {
		if (actionCommand.equals("UPLOAD_LAYER_TO_GPS")) {
				ImageIcon logo = new ImageIcon(this.getClass().getClassLoader().getResource(
				"images/gps_upload_data.jpeg"));
				SimpleWizard wizard = new SimpleWizard(logo);
				View activeView = ((View)PluginServices.getMDIManager().getActiveWindow());
				MapContext map = activeView.getMapControl().getMapContext();
				// Takes the first active layer; isEnabled is true only with exactly one active
				// FLyrVect, so the cast holds whenever the action is enabled.
				FLyrVect lyr = (FLyrVect)map.getLayers().getActives()[0];
				
				
				// Builds and opens the wizard once. The GpsBabel finish action is used only when the
				// selected protocol is one of the GpsBabel protocol names.
				{
					
					// Reads the control panel's current selection; if that string is among
					// GpsBabelDriver's protocol names, the GpsBabel action is used even when
					// GPSDriver is not ready.
					if(Arrays.asList(GpsBabelDriver.getProtocolName()).contains(GPSControlPanel.getInstance().getProtocol())){
						
						wizard.getWizardComponents().setFinishAction(
								new GpsBabelUploadWizardFinishAction(GPSDriver.getInstance(),lyr,map, wizard)
								);
						
					}else{
						

						wizard.getWizardComponents().setFinishAction(
								new GPSUploadWizardFinishAction(GPSDriver.getInstance(),lyr,map, wizard)
								);
					}
				
					try {
						ArrayList<JWizardPanel> pages = new ArrayList<JWizardPanel>();
						
						// Pages are added in this order, so the wizard shows UploadData1, then
						// UploadData2, then UploadData3.
						pages.add(new UploadData1(wizard.getWizardComponents(),lyr));
						pages.add(new UploadData2(wizard.getWizardComponents(),lyr));
						pages.add(new UploadData3(wizard.getWizardComponents(),lyr));
						
						// The window starts at 500x350 and grows to the widest and tallest
						// preferred page size; pages preferring 620x300 give a window of 670 wide
						// and 370 high.
						int width = 500;
						int height = 350;
						for (JWizardPanel wizardPanel : pages){
							wizard.getWizardComponents().addWizardPanel(wizardPanel);
							width = Math.max(width,(int)wizardPanel.getPreferredSize().getWidth());
							height = Math.max(height,(int)wizardPanel.getPreferredSize().getHeight());
						}
						wizard.getWindowInfo().setWidth(width+50);
						wizard.getWindowInfo().setHeight(height+20);
						wizard.getWindowInfo().setTitle(PluginServices.getText(this, "title_upload_layer_to_GPS_device"));
						PluginServices.getMDIManager().addWindow(wizard);
					}catch (BaseException e) {
						NotificationManager.addError(
								PluginServices.getText(this, "upload_layer_error")+ 
								" \"" + lyr.getName() +"\" " +
								new Date(System.currentTimeMillis()).toString(), e);
						e.printStackTrace();
					}
				}        
			}
		}

	public void initialize() {
	}

	/**
	 * Enabled when the device is ready or the protocol is a GpsBabel one, and the active window is
	 * a View with exactly one active layer, which must be a vector layer whose shape type is not
	 * POLYGON. Every path in the loop body returns on its first pass. When GpsBabelDriver lists no
	 * protocol names, the loop does not run and the method returns true.
	 */
	public boolean isEnabled() {
		
		// The first pass decides, looking at every GpsBabel protocol name
		for (int i = 0; i < GpsBabelDriver.getProtocolName().length ; i++){
			
			// Disabled when the device is not ready and the selected protocol is not a GpsBabel
			// protocol.
			if (!GPSDriver.getInstance().isReady() &&
					!Arrays.asList(GpsBabelDriver.getProtocolName()).contains(GPSControlPanel.getInstance().getProtocol())){
				return false;
			}else{
				// Otherwise, whatever the protocol, the active view must hold the layer to upload.
				if (PluginServices.getMDIManager().getActiveWindow() instanceof View) {
					View v = (View)PluginServices.getMDIManager().getActiveWindow();
					FLayer[] layers = v.getMapControl().getMapContext().getLayers().getActives();
					// Several active layers, or a single non-vector one, fall through to the
					// return false below.
					if (layers.length == 1 && layers[0] instanceof FLyrVect) {
						FLyrVect lv = (FLyrVect) layers[0];
						try {
							// Polygon layers are refused; points, lines and any other shape type
							// allow the upload.
							switch(lv.getShapeType()) {
							case FShape.POLYGON:
								return false;
							default:
								return true;
							}
						} catch (BaseException e) {
							// A failing shape-type query is reported as info rather than an error,
							// and it disables the action.
							NotificationManager.addInfo(
									PluginServices.getText(this, "upload_layer_error")+
									" \"" + lv.getName() +"\" " +
									new Date(System.currentTimeMillis()).toString(), e);	
							return false;
						}
					}
				}
			}
			// Reached when the active window is not a View or the layer test fails.
			return false;
		}
		
		
		return true;
	}

	public boolean isVisible() {
		// Visibility ignores device state and the selected layers; isEnabled makes those checks.
		return PluginServices.getMDIManager().getActiveWindow() instanceof View;
	}
}
