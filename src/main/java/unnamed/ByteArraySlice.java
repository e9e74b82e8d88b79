/*
 * Byte sequence over a window of a shared array: positions 0 to length-1 map to bytes[offset +
 * index]. byteAt checks the index against the window, while unsafeByteAt does not.
 */
package unnamed;

public final class ByteArraySlice extends ArrayByteSequence {
	public final int offset;
	public final int length;

	public ByteArraySlice(final byte[] buffer,
				   final int offset,
				   final int length) {
		super(buffer);
		ByteSequence.checkRange(offset, offset + length, buffer.length);
		this.offset = offset;
		this.length = length;
	}

	@Override
	public final byte byteAt(final int index) {
		// A single test covers both bounds: the expression is negative when index < 0 or index >=
		// length. With length 5, index 5 gives 5-6 = -1 and throws.
		if (((length - (index + 1)) | index) < 0) {
			if (index < 0) {
				throw new ArrayIndexOutOfBoundsException(TextUtil.withPrefix(index, "Index < 0: "));
			}
			throw new ArrayIndexOutOfBoundsException(TextUtil.formatPair("Index > length: ", index, length, ", "));
		}
		return bytes[offset + index];
	}

	@Override
	public final void copyTo(final byte[] fullBuffer,
					   final int byteCount) {
		// Copies byteCount bytes starting at the window's offset into the start of fullBuffer.
		System.arraycopy(bytes, offset, fullBuffer, 0, byteCount);
	}

	@Override
	public final int getOffset() {
		return offset;
	}

	@Override
	public final byte unsafeByteAt( final int index) {
		return bytes[offset + index];
	}

	@Override
	public final int size() {
		return length;
	}
}
