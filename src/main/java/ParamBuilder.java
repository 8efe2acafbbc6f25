/**
 * Builds a parameter string.  Keys are not required to have associated
 * values, arguments are separated by '|' and values by '^'.
 */
public final class ParamBuilder {
    /**
     * Accumulates the encoded string; each add method writes "|" only when text is already
     * present, so the result never starts with a separator.
     */
    private StringBuffer buffer;
    /**
     * Both flags are only stored by this class; none of the methods that build the string reads
     * them.
     */
    public boolean binary = false;
    public boolean payload = false;

    public ParamBuilder() {
        this.buffer = new StringBuffer();
    }

    /**
     * Sets binary and always clears payload.
     */
    public final void setBinary(boolean binary) {
        this.setFlags(binary, false);
    }

    public final void setFlags(boolean binary, boolean payload) {
        this.binary = binary;
        this.payload = payload;
    }

    /**
     * For example, addPair("a", "1") followed by addPair("b", "2") gives "a^1|b^2".
     */
    public final void addPair(String key, String value) {
        if (this.buffer.length() > 0) {
            this.buffer.append("|");
        }
        this.buffer.append(key);
        this.buffer.append("^");
        this.buffer.append(value);
    }

    public final void addArray(String key, String[] values) {
        if (this.buffer.length() > 0) {
            this.buffer.append("|");
        }
        this.buffer.append(key);
        // A null array leaves the key bare, as addKey does, and so does an empty one;
        // addArray("k", {"x", "y"}) appends "k^x^y".
        if (values == null) {
            return;
        }
        for (int i = 0, size = values.length; i < size; ++i) {
            this.buffer.append("^");
            this.buffer.append(values[i]);
        }
    }

    public final void addKey(String key) {
        if (this.buffer.length() > 0) {
            this.buffer.append("|");
        }
        this.buffer.append(key);
    }

    public final String toString() {
        return this.buffer.toString();
    }

}
