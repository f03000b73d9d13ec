// Stand-in for the XOA platform's portal entry of a local UI application.
package net.xoaframework.ui.local.plugin;

public interface LUI {
	String getName();

	String getVersion();

	String getUrl();

	String getNormalImage();

	String getPressedImage();

	String getDisabledImage();

	LUIStatusType getStatus();
}
