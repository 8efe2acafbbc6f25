/**
 * Just a simple index wrapper around an ItemGroup.  Nice to 
 * keep this in a class so that we can do while ((cur = c.next()) != null)
 * with any class that implements a layout.  The default index is -1.
 */
public final class ListCursor {
    private ItemGroup list;
    /**
     * Index -1 means before the first item, and itemCount means past the last.
     */
    public int index;

    public ListCursor(ItemGroup layout) {
        this(layout, -1);
    }

    public ListCursor(ItemGroup layout, int startIndex) {
        this.list = layout;
        this.index = startIndex;
    }

    /**
     * The copy iterates the same list object from the same position.
     */
    public ListCursor(ListCursor cursor) {
        this(cursor.list, cursor.index);
    }

    /**
     * Changes the list being iterated through.  Resets the index.
     *
     * @param newLayout
     */
    public final void setList(ItemGroup newLayout) {
        this.list = newLayout;
        this.reset();
    }


    /**
     * Checks if the cursor points at an item of the list.
     *
     * @return true if the index is between 0 and size - 1
     */
    public final boolean isValid() {
        return ((this.index >= 0) && (this.index < this.list.itemCount()));
    }

    /**
     * Sets the object to point before the beginning of the list.
     */
    public final void reset() {
        this.index = -1;
    }

    /**
     * Sets the object so that it points at the end of the list.
     */
    public final void setEnd() {
        this.index = this.list.itemCount();
    }

    /**
     * Gets whatever is at the cursor.
     */
    public final LayoutItem current() {
        LayoutItem result = null;
        if (this.isValid()) {
            result = this.list.getItem(this.index);
        }
        return result;
    }
    

    /**
     * Determines if next() can be called.
     *
     * @return true if there is a next item
     */
    public final boolean hasNextItem() {
        // This is true for index -1 through itemCount-2. With 3 items, -1, 0 and 1 pass.
        return ((this.index >= -1) && (this.index < (this.list.itemCount() - 1)));
    }

    /**
     * Gets the next item in a layout.
     *
     * @return LayoutItem if not yet at the end of the list.
     */
    public final LayoutItem nextItem() {
        LayoutItem result = null;
        if (this.hasNextItem()) {
            ++this.index;
            result = this.list.getItem(this.index);
        } else {
            // We're at the end
            this.index = this.list.itemCount();
        }
        return result;
    }

    public final boolean hasPrevious() {
        // Index 0 has no previous item. A failed previousItem parks at -1, so nextItem then
        // returns the first item.
        return ((this.index >= 1) && (this.list.itemCount() > 0));
    }
    
    public final LayoutItem previousItem() {
        LayoutItem result = null;
        if (this.hasPrevious()) {
            --this.index;
            result = this.list.getItem(this.index);
        } else {
            this.index = -1;
        }
        return result;
    }

    /**
     * Only the index is compared, not the list; sameAs checks both.
     */
    public final boolean equals(Object other) {
        boolean isEqual = false;
        if (other instanceof ListCursor) {
            isEqual = ((ListCursor) other).index == this.index;
        }
        return isEqual;
    }
    
    public final void copyFrom(ListCursor other) {
        this.list = other.list;
        this.index = other.index;
    }
    
    public final boolean sameAs(ListCursor other) {
        return ((other.list == this.list) && (this.index == other.index));
    }


}
