package app.keyindex;

public interface Bound {

	// Accepts every time and reports the current time as its limit.
	Bound CURRENT_TIME = new Bound() {
		@Override
		public boolean isWithin(final long time) {
			return true;
		}

		@Override
		public long getLimit() {
			// Read on each call, so the limit moves with the clock.
			return System.currentTimeMillis();
		}
	};

	boolean isWithin(long time);

	long getLimit();
}
