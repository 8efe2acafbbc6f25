/**
 * A key and value pair held by an IndexedList.
 */
public final class ListEntry {
    public Integer pageId;
    public int delay;

    public ListEntry(int first, int second) {
        this.pageId = new Integer(first);
        this.delay = second;
    }

}
