/*
 * An upper time limit that excludes itself: with a limit of 100, isWithin(99) is true and
 * isWithin(100) is false.
 */
package app.keyindex;

public class ExclusiveBound implements Bound {

	private final long limit;

	public ExclusiveBound(final long limit) {
		this.limit = limit;
	}

	@Override
	public boolean isWithin(final long time) {
		return time < limit;
	}

	@Override
	public long getLimit() {
		return limit;
	}
}
