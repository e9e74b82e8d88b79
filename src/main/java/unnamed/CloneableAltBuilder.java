/*
 * Message builder whose default instance is MessageBuilder's defaultInstance field; clone returns
 * whatever cloneBuilder produces.
 */
package unnamed;

public final class CloneableAltBuilder extends MessageBuilder implements DefaultInstanceSource {
    @Override
    public final LiteMessage getDefaultInstanceForType() {
        return defaultInstance;
    }

    @Override
    public final Object clone() {
        return cloneBuilder();
    }

    public CloneableAltBuilder(LiteMessage message) {
        super(message);
    }
}
