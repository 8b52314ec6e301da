/*
 * Attaches a PrimaryKey to the set of Record values that ValueSet keeps; getIndex returns that
 * key, not a position.
 */
package app.keyindex;

import com.google.common.collect.ImmutableSet;

public class AttributeEntry extends ValueSet {

	private final PrimaryKey primaryKey;

	public AttributeEntry(final PrimaryKey primaryKey, final ImmutableSet<Record> values) {
		super(values);
		this.primaryKey = primaryKey;
	}

	public PrimaryKey getIndex() {
		return this.primaryKey;
	}
}
