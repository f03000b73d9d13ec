// Stand-in for the XOA platform's event manager, which hands events to the touch panel.
package net.xoaframework.ui.local.definition.eventmanager;

public class EventManager {
	private EventProcessor eventProcessor = new EventProcessor();

	public EventProcessor getEventProcessor() {
		return eventProcessor;
	}
}
