/*
 * Builds new heap ByteBuffers from existing ones. concat joins the remaining bytes of several
 * buffers, while frameChunks and frameBuffer put an 8-byte header in front of the content: a
 * 4-byte total size, then a 4-byte type tag. Each method first sizes its output exactly from
 * remaining(), then copies, then flips the result so it reads from position zero.
 */
package unnamed;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Operations for working with ByteBuffers.
 */
public abstract class ByteBufferUtil {
	/**
	 * Concatenates ByteBuffers into a new ByteBuffer.
	 *
	 * @param buffers buffers to concatenate
	 * @return a new buffer with all content of the provided buffers
	 */
	public static ByteBuffer concat(ByteBuffer... buffers) {
		int bytes = 0;
		for (ByteBuffer buffer : buffers) {
			bytes += buffer.remaining();
		}
		// Sized to the exact sum of remaining bytes, so the puts below never overflow; with no
		// buffers the result is empty.
		ByteBuffer output = ByteBuffer.allocate(bytes);
		for (ByteBuffer buffer : buffers) {
			// Each put drains its source, leaving that buffer's position at its limit.
			output.put(buffer);
		}
		((Buffer) output).flip();
		return output;
	}

	/**
	 * Frames a list of ByteBuffer chunks into a single chunk: a 4-byte size, a 4-byte type and the chunks.
	 */
	public static ByteBuffer frameChunks(String type, List chunks) {
		// The size counts the 8 header bytes too: chunks of 10 and 6 bytes give 24.
		int size = 8;
		for (int c = 0; c < chunks.size(); c++) {
			final ByteBuffer chunk = (ByteBuffer) chunks.get(c);
			size += chunk.remaining();
		}

		ByteBuffer output = ByteBuffer.allocate(size);
		output.putInt(size);
		output.put(type.getBytes(StandardCharsets.UTF_8), 0, 4);
		for (int c = 0; c < chunks.size(); c++) {
			output.put((ByteBuffer) chunks.get(c));
		}

		((Buffer) output).flip();
		return output;
	}

	/**
	 * Frames a buffer into a single chunk.
	 */
	public static ByteBuffer frameBuffer(String type, ByteBuffer chunk) {
		byte[] typeBytes = type.getBytes(StandardCharsets.UTF_8);
		int size = 8 + chunk.remaining();
		ByteBuffer output = ByteBuffer.allocate(size);
		output.putInt(size);
		output.put(typeBytes, 0, 4);
		output.put(chunk);
		((Buffer) output).flip();
		return output;
	}
}
