/*
 * Stateless ValueEncoder exposed as one shared INSTANCE. Its static block pairs ProtobufTag with
 * tag numbers 1, 2 and 3, each using IntEncoding.DEFAULT, through DescriptorUtil.
 */
package unnamed;

public final class ErrorEncoder implements ValueEncoder {
    /**
     * One instance serves every caller because the class keeps no per-object state.
     */
    public static final ErrorEncoder INSTANCE =
        new ErrorEncoder();

    // Field descriptors are built at class load; the results are not kept.
    static {
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(1, IntEncoding.DEFAULT)));
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(2, IntEncoding.DEFAULT)));
        DescriptorUtil.buildDescriptor(DescriptorUtil.tagProperties(ProtobufTag.class, new ProtobufTagImpl(3, IntEncoding.DEFAULT)));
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
