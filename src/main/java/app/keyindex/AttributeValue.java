/*
 * Bundles an optional name, optional data bytes and a version, and compares instances by value.
 * The constructor admits only three shapes: both name and data absent, data without a name, or a
 * non-empty name together with non-empty data.
 */
package app.keyindex;

import annotations.Nullable;

import com.google.common.base.Preconditions;

import java.util.Arrays;

public class AttributeValue {

	private final String name;
	private final byte[] data;
	private final long version;

	public AttributeValue(@Nullable final String name, @Nullable final byte[] data, final long version) {
		// For example, (null, null, 5) passes, ("k", null, 5) fails the third check, and (null,
		// new byte[0], 5) fails the second; each failure throws IllegalArgumentException.
		Preconditions.checkArgument(name == null || name.length() > 0);
		Preconditions.checkArgument(data == null || data.length > 0);
		Preconditions.checkArgument(name == null || data != null);
		this.name = name;
		this.data = data;
		this.version = version;
	}

	@Nullable
	public String getName() {
		return this.name;
	}

	@Nullable
	public byte[] getData() {
		// Returns the stored array itself, so a caller that writes into it changes this value's
		// equality and hash code.
		return this.data;
	}

	public long getVersion() {
		return version;
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final AttributeValue that = (AttributeValue) o;

		if (version != that.version) {
			return false;
		}
		if (name != null ? !name.equals(that.name) : that.name != null) {
			return false;
		}
		// Compares array contents rather than references, and hashCode uses Arrays.hashCode to
		// stay consistent with this.
		return Arrays.equals(data, that.data);
	}

	@Override
	public int hashCode() {
		int result = name != null ? name.hashCode() : 0;
		result = 31 * result + Arrays.hashCode(data);
		result = 31 * result + (int) (version ^ (version >>> 32));
		return result;
	}
}
