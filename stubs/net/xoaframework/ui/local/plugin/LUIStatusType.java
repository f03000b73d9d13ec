// Stand-in for the XOA platform's status of a portal entry.
package net.xoaframework.ui.local.plugin;

public enum LUIStatusType {
	ENABLED
}
