/*
 * Holds a single HeldValue, set once at construction.
 */
package unnamed;

public final class ValueHolder {
    public final HeldValue value;

    public ValueHolder(HeldValue value, int i) {
        this.value = value;
    }
}
