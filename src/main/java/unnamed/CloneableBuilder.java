package unnamed;

public final class CloneableBuilder extends MessageBuilder implements DefaultInstanceSource {
    @Override
    public final BaseMessage getDefaultInstanceForType() {
        return defaultInstance;
    }

    @Override
    public final Object clone() {
        return cloneBuilder();
    }

    public CloneableBuilder(BaseMessage message) {
        super(message);
    }
}
