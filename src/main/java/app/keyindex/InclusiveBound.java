/*
 * An upper time limit that includes itself: with a limit of 100, isWithin(100) is true and
 * isWithin(101) is false.
 */
package app.keyindex;

public class InclusiveBound implements Bound {

	private final long limit;

	public InclusiveBound(long limit) {
		this.limit = limit;
	}

	@Override
	public boolean isWithin(final long time) {
		return time <= limit;
	}

	@Override
	public long getLimit() {
		return limit;
	}
}
