/*
 * Contract for adding and removing ItemObserver instances through register and unregister.
 */
package unnamed;

public interface ItemListener {
    void register(ItemObserver listener);
    void unregister(ItemObserver listener);
}
