package unnamed;

import java.io.IOException;
import java.io.StringWriter;

/**
 * An element of Json, convertible to a {@link JsonMap}, a {@link JsonList} or a {@link JsonScalar}.
 */
public abstract class JsonValue {
    /**
     * convenience method to get this element as a {@link JsonList}.
     *
     * @return this element as a {@link JsonList}.
     */
    public final JsonList getAsJsonArray() {
        if (this instanceof JsonList) {
            return (JsonList) this;
        }
        Failures.raise(this, "Not a JSON Array: ");
        return null;
    }

    /**
     * convenience method to get this element as a {@link JsonMap}.
     *
     * @return this element as a {@link JsonMap}.
     */
    public final JsonMap getAsJsonObject() {
        if (this instanceof JsonMap) {
            return (JsonMap) this;
        }
        Failures.raise(this, "Not a JSON Object: ");
        return null;
    }

    /**
     * convenience method to get this element as a {@link JsonScalar}.
     *
     * @return this element as a {@link JsonScalar}.
     */
    public final JsonScalar getAsJsonPrimitive() {
        if (this instanceof JsonScalar) {
            return (JsonScalar) this;
        }
        Failures.raise(this, "Not a JSON Primitive: ");
        return null;
    }

    /**
     * convenience method to get this element as a String.
     *
     * @throws UnsupportedOperationException if the subtype does not implement this method
     */
    public String getAsString() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /**
     * convenience method to get this element as a boolean value.
     *
     * @return get this element as a primitive boolean value.
     * @throws UnsupportedOperationException if the subtype does not implement this method
     */
    public boolean getAsBoolean() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /**
     * convenience method to get this element as an int value.
     *
     * @return get this element as a primitive int value.
     * @throws UnsupportedOperationException if the subtype does not implement this method
     */
    public int getAsInt() {
        throw new UnsupportedOperationException(getClass().getSimpleName());
    }

    /** Returns the Json representation of this element. */
    @Override
    public final String toString() {
        try {
            StringWriter writer = new StringWriter();
            JsonOutput jsonWriter = new JsonOutput(writer);
            jsonWriter.lenient = true;
            com.google.gson.internal.bind.c.z.c(jsonWriter, this);
            return writer.toString();
        } catch (IOException e) {
            DebugLog.e(e);
            return null;
        }
    }
}
