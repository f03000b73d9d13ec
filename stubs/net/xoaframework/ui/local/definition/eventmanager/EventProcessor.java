// Stand-in for the XOA platform's event processor: prints each event as the touch panel receives it.
package net.xoaframework.ui.local.definition.eventmanager;

public class EventProcessor {

	public void processEvent(String target, String event, String data) {
		System.out.println("[panel] event " + target + "/" + event + " " + data);
	}
}
