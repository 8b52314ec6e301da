/*
 * Carries a byte array, which may be null, with a flag saying whether it is compressed; nothing
 * here compresses or decompresses the bytes.
 */
package app.keyindex;

import annotations.Nullable;

public class Payload {

	private final byte[] bytes;
	private final boolean compressed;

	public Payload(@Nullable final byte[] bytes, final boolean compressed) {
		this.bytes = bytes;
		this.compressed = compressed;
	}

	public byte[] getBytes() {
		return bytes;
	}

	public boolean isCompressed() {
		return compressed;
	}
}
