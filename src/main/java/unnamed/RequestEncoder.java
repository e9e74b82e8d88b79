/*
 * Stateless ValueEncoder shared through INSTANCE. Its static block pairs ProtobufTag with tag
 * numbers 1 and 2, both using IntEncoding.DEFAULT.
 */
package unnamed;

public final class RequestEncoder implements ValueEncoder {
    /**
     * A single object is enough because the class holds no instance fields.
     */
    public static final RequestEncoder INSTANCE =
        new RequestEncoder();

    // Field descriptors are built at class load; the results are not kept.
    static {
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(1, IntEncoding.DEFAULT)));
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(2, IntEncoding.DEFAULT)));
    }

    @Override
    public final void encode(Object value, Object ctx) {
        if (value == null) {
            EncoderContext context = (EncoderContext) ctx;
            throw null;
        }
        throw new ClassCastException();
    }

}
