/*
 * Turns a reader notification into an OSGi Event. The constructor fixes a topic ending in the
 * event type and records the reader's id and state at that moment. It adds data type, description
 * and data only for data-received events, replacing nulls with Unknown or empty strings. toEvent
 * stamps the current time and builds the Event.
 */
package driver;

import java.util.Hashtable;

import net.xoaframework.idreader.device.IdReader;
import net.xoaframework.idreader.event.IdReaderEvent;

import org.osgi.service.event.Event;

public class HIDCardReaderEvent implements IdReaderEvent {
	private String topic;
	private Hashtable<Object, Object> properties = new Hashtable<Object, Object>();
	
	public HIDCardReaderEvent(IdReader idReader, IdReaderEventType idReaderEventType,
			IdReaderDataType idReaderDataType, String dataDescription, String data) {
		this.topic = "system/idreader/IdReaderEvent/"+idReaderEventType;
		properties.put("idReaderDeviceId", idReader.getId());
		properties.put("idReaderState", idReader.getState());
		if (idReaderEventType.equals(IdReaderEventType.IdReaderDataReceiveEv)) {
			if (idReaderDataType == null) {
				idReaderDataType = IdReaderDataType.Unknown;
			}
			if (dataDescription == null) {
				dataDescription = "";
			}
			if (data == null) {
				data = "";
			}
			
			properties.put("idReaderDataType", idReaderDataType);
			properties.put("idReaderDataDescription", dataDescription);
			properties.put("idReaderData", data);
		}
	}
	
	@Override
	public Event toEvent() {
		// Each call replaces the stored timestamp with the current time.
		properties.put("timestamp", System.currentTimeMillis());
		// The constructor always sets a non-empty topic, so objects built here never take this
		// null return.
		if ((this.topic == null) || (this.topic.equals(""))) {
			return null;
		}
		return new Event(this.topic, properties);
	}
}
