/**
 * A key and value pair held by an IndexedList.
 */
public final class ListEntry {
    public Integer pageId;
    public int delay;

    public ListEntry(int pageId, int delay) {
        // The int is wrapped once here and kept as an Integer.
        this.pageId = new Integer(pageId);
        this.delay = delay;
    }

}
