/*
 * Abstract message base that adds a protected unknownFields holder for subclasses.
 */
package unnamed;

public abstract class ProtoMessageBase extends MessageLiteBase implements MessageLiteContract {
    protected UnknownFieldData unknownFields;
}
