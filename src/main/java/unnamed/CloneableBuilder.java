/*
 * Message builder whose default instance is MessageBuilder's defaultInstance field; clone returns
 * whatever cloneBuilder produces.
 */
package unnamed;

public final class CloneableBuilder extends MessageBuilder implements DefaultInstanceSource {
    @Override
    public final LiteMessage getDefaultInstanceForType() {
        return defaultInstance;
    }

    @Override
    public final Object clone() {
        return cloneBuilder();
    }

    public CloneableBuilder(LiteMessage message) {
        super(message);
    }
}
