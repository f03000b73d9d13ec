// Stand-in for the XOA platform's screen property service: the UI type of the printer's touch panel.
package net.xoaframework.ui.local.definition.templatemanager.screenproperty;

public class ScreenProperty {
	private UIType uiType;

	public ScreenProperty(UIType uiType) {
		this.uiType = uiType;
	}

	public UIType getUIType() {
		return uiType;
	}
}
