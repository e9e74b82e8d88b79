/*
 * Empty abstract subclass of AdapterRoot that adds no members of its own.
 */
package unnamed;

public abstract class BaseMessageAdapter extends AdapterRoot {
}
