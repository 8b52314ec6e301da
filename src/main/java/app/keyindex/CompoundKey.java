/*
 * A value key made of a required PrimaryKey and an optional secondary string; equals and hashCode
 * both cover the two parts, so it works as a key in hash maps and sets.
 */
package app.keyindex;

import annotations.NotNull;
import annotations.Nullable;

import com.google.common.base.Preconditions;

public class CompoundKey {

	private final PrimaryKey primaryKey;
	private final String secondaryKey;

	public CompoundKey(@NotNull final PrimaryKey primaryKey, @Nullable final String secondaryKey) {
		// Fails fast with a NullPointerException that names the primary key, which lets equals and
		// hashCode dereference it without a check.
		Preconditions.checkNotNull(primaryKey, "primary key must not be null");
		this.primaryKey = primaryKey;
		this.secondaryKey = secondaryKey;
	}

	@NotNull
	public PrimaryKey getPrimaryKey() {
		return primaryKey;
	}

	@Nullable
	public String getSecondaryKey() {
		return secondaryKey;
	}

	@Override
	public String toString() {
		return "CompoundKey{"
				+ "primaryKey=" + primaryKey
				+ ", secondaryKey='" + secondaryKey + '\''
				+ '}';
	}

	@Override
	public boolean equals(final Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		final CompoundKey that = (CompoundKey) o;

		if (!primaryKey.equals(that.primaryKey)) {
			return false;
		}
		// A null secondary key equals only another null one: (p, null) and (p, "a") differ, while
		// (p, null) and (p, null) match.
		return secondaryKey != null ? secondaryKey.equals(that.secondaryKey) : that.secondaryKey == null;

	}

	@Override
	public int hashCode() {
		int result = primaryKey.hashCode();
		// A null secondary key adds 0, so (p, null) hashes to 31 times p's hash.
		result = 31 * result + (secondaryKey != null ? secondaryKey.hashCode() : 0);
		return result;
	}
}
