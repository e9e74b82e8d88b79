package unnamed;

public final class CloneableAltBuilder extends MessageBuilder implements DefaultInstanceSource {
    @Override
    public final BaseMessage getDefaultInstanceForType() {
        return defaultInstance;
    }

    @Override
    public final Object clone() {
        return cloneBuilder();
    }

    public CloneableAltBuilder(BaseMessage message) {
        super(message);
    }
}
