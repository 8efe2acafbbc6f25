/**
 * A key and value pair held by an IndexedList.
 */
public final class ListEntry {
    public Integer key;
    public int value;

    public ListEntry(int first, int second) {
        this.key = new Integer(first);
        this.value = second;
    }

}
