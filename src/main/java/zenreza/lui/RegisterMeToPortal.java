/*
 * Registers the application on the device portal through the LUI plugin interface. It supplies a
 * fixed name, version and start page, one button image for the normal, pressed and disabled
 * states, and an ENABLED status that never changes.
 */
package zenreza.lui;

import net.xoaframework.ui.local.definition.templatemanager.screenproperty.ScreenProperty;
import net.xoaframework.ui.local.plugin.LUI;
import net.xoaframework.ui.local.plugin.LUIStatusType;

public class RegisterMeToPortal implements LUI {
	
	/**
	 * This interface returns the applications to be displayed on the portal
	 * 
	 */
	private ScreenProperty screenProperty;

	/**
	 * Loading the applications logo for the portal
	 */
	public String getDisabledImage(){
		return "/zenreza/WebContent/images/Print_Release_button.gif";
	}
	public String getNormalImage(){
		return "/zenreza/WebContent/images/Print_Release_button.gif";
	}
	public String getPressedImage(){
		return "/zenreza/WebContent/images/Print_Release_button.gif";
	}

	public String getName() {
		return "BITS Print Release";
	}
	public String getVersion() {
		return "1.0.0.8";
	}
	public String getUrl() {
		return "/zenreza/startupScreen.xoa";
	}
	public LUIStatusType getStatus() {
		
		return LUIStatusType.ENABLED;
	}
	
	public ScreenProperty getScreenProperty(){
		return screenProperty;
	}

	public void setScreenProperty(ScreenProperty screenProperty) {
		this.screenProperty = screenProperty;
	}


}
