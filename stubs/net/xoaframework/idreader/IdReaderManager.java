// Stand-in for the XOA platform's id reader manager: keeps the registered card readers by id.
package net.xoaframework.idreader;

import java.util.Collection;
import java.util.concurrent.ConcurrentHashMap;

import net.xoaframework.idreader.device.IdReader;

public class IdReaderManager {
	private ConcurrentHashMap<String, IdReader> idReaders = new ConcurrentHashMap<String, IdReader>();
	private boolean useDefaultHIDCardReader;

	public void setUseDefaultHIDCardReader(boolean useDefaultHIDCardReader) {
		this.useDefaultHIDCardReader = useDefaultHIDCardReader;
	}

	public void putIdReader(IdReader idReader) {
		idReaders.put(idReader.getId(), idReader);
		System.out.println("[IdReaderManager] reader registered: " + idReader.getId());
	}

	public void removeIdReader(String id) {
		idReaders.remove(id);
		System.out.println("[IdReaderManager] reader removed: " + id);
	}

	public IdReader getIdReader(String id) {
		return idReaders.get(id);
	}

	public Collection<IdReader> getIdReaderCollection() {
		return idReaders.values();
	}
}
