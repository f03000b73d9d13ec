// Stand-in for the XOA platform's id reader event type, posted as an OSGi event.
package net.xoaframework.idreader.event;

import org.osgi.service.event.Event;

public interface IdReaderEvent {
	enum IdReaderEventType {
		IdReaderConnectedEv, IdReaderWatingEv, IdReaderStateChangeEv, IdReaderDataReceiveEv, IdReaderDisconnectedEv
	}

	enum IdReaderDataType {
		String, Unknown
	}

	Event toEvent();
}
