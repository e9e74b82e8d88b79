/*
 * Stateless ValueEncoder shared through INSTANCE. Its static block pairs ProtobufTag with tag
 * numbers 1, 2, 3 and 4, each using IntEncoding.DEFAULT, through DescriptorUtil.
 */
package unnamed;

public final class MetricEncoder implements ValueEncoder {
    /**
     * A single object serves all callers because the class holds no instance fields.
     */
    public static final MetricEncoder INSTANCE =
        new MetricEncoder();

    // Field descriptors are built at class load; the results are not kept.
    static {
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(1, IntEncoding.DEFAULT)));
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(2, IntEncoding.DEFAULT)));
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(3, IntEncoding.DEFAULT)));
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(4, IntEncoding.DEFAULT)));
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
