/*
 * Returns a message's unknown-field store. If the message still holds the shared EMPTY object, it
 * first swaps in a new store with two 8-slot arrays, so later additions land in that message's own
 * store.
 */
package unnamed;

public final class UnknownFieldsProvider extends UnknownFieldAccess {

    @Override
    public final UnknownFieldData getUnknownFields(Object message) {
        UnknownFieldData unknownFields = ((LiteMessage) message).unknownFields;
        if (unknownFields == UnknownFieldData.EMPTY) {
            UnknownFieldData created = new UnknownFieldData(0, new int[8], new Object[8], true);
            ((LiteMessage) message).unknownFields = created;
            return created;
        }
        return unknownFields;
    }
}
