package unnamed;

public final class ProtoMessageEncoder implements ValueEncoder {
    public static final ProtoMessageEncoder INSTANCE;

    @Override
    public final void encode(Object obj, Object obj2) {
        if (obj == null) {
            EncoderContext context = (EncoderContext) obj2;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        ProtoMessageEncoder encoder = new ProtoMessageEncoder();
        INSTANCE = encoder;
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(1, IntEncoding.DEFAULT)));
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(2, IntEncoding.DEFAULT)));
    }
}
