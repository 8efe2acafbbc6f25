/*
 * Stores page and delay entries in insertion order and hands them out one at a time: next returns
 * the entry at the read index and advances it, giving null once every entry has been read, and
 * reset rewinds to the first.
 */
import java.util.Vector;

/**
 * A list of entries that is read back in order.
 */
public final class IndexedList {
    public int id;
    private int index;
    private Vector entries;

    public IndexedList(int id) {
        this.id = id;
        this.entries = new Vector();
    }

    public final void addEntry(int pageId, int delay) {
        this.entries.addElement(new ListEntry(pageId, delay));
    }

    public final void reset() {
        this.index = 0;
    }

    public final ListEntry next() {
        ListEntry result = null;
        if (this.index < this.entries.size()) {
            result = (ListEntry) this.entries.elementAt(this.index);
            ++this.index;
        }
        return result;
    }
}
