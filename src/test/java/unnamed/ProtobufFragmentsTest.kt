/*
 * Tests the lite-style protobuf message support with plain JUnit: a per-message unknown-field
 * store, the ordinal-based dynamicMethod dispatch, builder cloning, and how the value encoders
 * reject input. The default instance is taken once and compared by identity against what
 * dynamicMethod and the builders return.
 */
package unnamed

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class ProtobufFragmentsTest {
    private val defaultInstance = ProtobufMessage().getDefaultInstanceForType()

    @Test
    fun unknownFieldsAreSwappedForAMessagesOwnStoreOnce() {
        val provider = UnknownFieldsProvider()
        val message = ProtobufMessage()
        // The first call swaps EMPTY for a mutable store owned by this message, and later calls
        // return that same store.
        val store = provider.getUnknownFields(message)
        assertNotSame(UnknownFieldData.EMPTY, store)
        assertTrue(store.mutable)
        assertEquals(8, store.tags.size)
        assertSame(store, provider.getUnknownFields(message))
        assertNotSame(store, provider.getUnknownFields(ProtobufMessage()))
    }

    @Test
    fun messageAnswersByOrdinalAndBuildersCloneWithTheirDefault() {
        val message = ProtobufMessage()
        // dynamicMethod answers by ordinal: 1 gives the byte 1, 3 schema info over the default
        // instance, 4 a new message, 5 a parser, 6 the default instance and 7 null.
        assertEquals(1.toByte(), message.dynamicMethod(1, null))
        assertSame(defaultInstance, (message.dynamicMethod(3, null) as MessageSchemaInfo).defaultInstance)
        val created = message.dynamicMethod(4, null)
        assertTrue(created is ProtobufMessage && created !== defaultInstance)
        assertTrue(message.dynamicMethod(5, null) is LiteParser)
        assertSame(defaultInstance, message.dynamicMethod(6, null))
        assertNull(message.dynamicMethod(7, null))

        val builder = CloneableBuilder(message)
        // The clone is a new builder that still refers to the same default instance.
        val copy = builder.clone() as CloneableBuilder
        assertNotSame(builder, copy)
        assertSame(message, copy.getDefaultInstanceForType())
        val alt = CloneableAltBuilder(message)
        assertSame(message, (alt.clone() as CloneableAltBuilder).getDefaultInstanceForType())
    }

    @Test
    fun encodersLoadWithTheirDescriptorsAndRejectValuesAsWritten() {
        val encoders = listOf<ValueEncoder>(ErrorEncoder.INSTANCE, LogEncoder.INSTANCE, MetricEncoder.INSTANCE,
            RequestEncoder.INSTANCE, ProtoMessageEncoder.INSTANCE)
        for (encoder in encoders) {
            // the value casts were lost in the fragments: a null value is an NPE, any other a cast failure
            assertThrows(NullPointerException::class.java) { encoder.encode(null, object : EncoderContext {}) }
            assertThrows(ClassCastException::class.java) { encoder.encode("x", null) }
        }
    }
}
