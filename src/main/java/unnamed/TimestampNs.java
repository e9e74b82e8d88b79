/*
 * Immutable wrapper around a long whose equality and hash depend only on that value. toString
 * delegates to the static format, which can also render a raw long without creating an instance.
 */
package unnamed;

public final class TimestampNs {

	/**
	 * Long value of this timestamp.
	 */
	public final long value;

	public TimestampNs(long value) {
		this.value = value;
	}

	public static String format(long value) {
		return "TimestampNs(value=" + value + ")";
	}

	@Override
	public final boolean equals(Object o) {
		if (o instanceof TimestampNs) {
			long otherValue = ((TimestampNs) o).value;
			if (this.value == otherValue) {
				return true;
			}
		}
		return false;
	}

	@Override
	public final int hashCode() {
		return Long.hashCode(value);
	}

	@Override
	public final String toString() {
		return format(value);
	}
}
