/*
 * Message type whose single default instance is created and registered with LiteMessage when the
 * class loads. dynamicMethod answers by method number: 1 gives byte 1, 3 schema info, 4 a fresh
 * instance, 5 a parser, 6 the default instance, and anything else null.
 */
package unnamed;

public final class ProtobufMessage extends LiteMessage implements DefaultInstanceSource {
    private static final ProtobufMessage DEFAULT_INSTANCE;
    private int flags_;
    private ByteSequence payload_ = ByteSequence.EMPTY;
    private int size_;

    static {
        ProtobufMessage protobufMessage = new ProtobufMessage();
        DEFAULT_INSTANCE = protobufMessage;
        LiteMessage.registerDefaultInstance(ProtobufMessage.class, protobufMessage);
    }

    @Override
    public final Object dynamicMethod(int method, LiteMessage message) {
        // Subtracting one shifts the cases, so method 2 lands on case 1 and returns null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return new MessageSchemaInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", ""});
            case 3:
                return new ProtobufMessage();
            case 4:
                return new LiteParser(2, DEFAULT_INSTANCE);
            case 5:
                return DEFAULT_INSTANCE;
            default:
                return null;
        }
    }
}
