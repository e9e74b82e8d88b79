/*
 * Holds one shared encoder instance, and class initialization builds two protobuf field
 * descriptors tagged 1 and 2 with default integer encoding. encode accepts no value: null raises a
 * NullPointerException and anything else a ClassCastException.
 */
package unnamed;

public final class ProtoMessageEncoder implements ValueEncoder {
    public static final ProtoMessageEncoder INSTANCE;

    @Override
    public final void encode(Object value, Object ctx) {
        if (value == null) {
            EncoderContext context = (EncoderContext) ctx;
            throw null;
        }
        throw new ClassCastException();
    }

    static {
        INSTANCE = new ProtoMessageEncoder();
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(1, IntEncoding.DEFAULT)));
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(2, IntEncoding.DEFAULT)));
    }
}
