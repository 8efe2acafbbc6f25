/*
 * Keeps a single record in a named RMS record store, opened or created on construction. A store
 * holding more than one record is rejected. When there is one record, its id is remembered; when
 * there is none, the first save adds the record and later saves overwrite it.
 */
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

public final class RecordStorage {

	private String name;
	private RecordStore store;
	private int recordId = -1;
	private boolean pendingCreate = false;

	public
	RecordStorage(String name) throws Exception {
		this.name = name;
		this.store = RecordStore.openRecordStore(this.name, true);
		if (store.getNumRecords() > 0) {
			if (store.getNumRecords() > 1) {
				throw new Exception("Invalid number of records in record store: " + store.getNumRecords());
			}
			// With exactly one record, this loop leaves recordId set to its id.
			for (RecordEnumeration ie = store.enumerateRecords(null, null, true); ie.hasNextElement(); ) {
				recordId = ie.nextRecordId();
			}
		}
		else {
			pendingCreate = true;
		}
	}

	public final void
	close() throws Exception {
		store.closeRecordStore();
	}

	public final void
	save(byte[] data, int offset, int size) throws Exception {
		try {
			// Only the first save into an empty store adds a record; every later save overwrites
			// recordId.
			if (pendingCreate && recordId == -1) {
				recordId = store.addRecord(data, offset, size);
			}
			else {
				store.setRecord(recordId, data, offset, size);
			}
			pendingCreate = false;
		}
		catch (RecordStoreFullException rsfe) {
			// A full store is reported with the space left and the size that was tried.
			throw new Exception("Record Store Full: "
				+ "recordStoreSize=" + store.getSizeAvailable() + " dataSize=" + size);
		}
	}

	public final byte[]
	load() throws Exception {
		byte[] data = null;
		// Before the first save, load returns an empty array.
		if (pendingCreate) { data = new byte[0]; }
		else { data = store.getRecord(recordId); }
		return data;
	}

	public final static void
	delete(String recordName) {
		// Any failure, such as a missing store, is ignored.
		try { RecordStore.deleteRecordStore(recordName); } catch (Exception e) { }
	}
}
