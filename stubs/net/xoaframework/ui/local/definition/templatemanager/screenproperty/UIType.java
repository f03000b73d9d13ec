// Stand-in for the XOA platform's touch-panel UI types.
package net.xoaframework.ui.local.definition.templatemanager.screenproperty;

public enum UIType {
	UI_TYPE_1, UI_TYPE_2
}
