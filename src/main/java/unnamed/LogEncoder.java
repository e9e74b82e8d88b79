/*
 * Stateless ValueEncoder with a shared INSTANCE. Its static block builds descriptors for tags 1
 * and 2 through the tag properties, each using IntEncoding.DEFAULT.
 */
package unnamed;

public final class LogEncoder implements ValueEncoder {
    /**
     * One instance serves every caller because there are no instance fields.
     */
    public static final LogEncoder INSTANCE =
        new LogEncoder();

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
