/*
 * Holds a handle and its options in final fields; the constructor takes the handle first.
 */
package unnamed;

public final class ValuePair {
    public final PairOptions options;
    public final PairHandle handle;

    public ValuePair(PairHandle handle, PairOptions options) {

        this.options = options;
        this.handle = handle;

    }
}
