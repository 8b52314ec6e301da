/*
 * Wraps a map from Integer to BucketChunkResult, each holding a String-to-Subscription-set map;
 * the same reference is stored and returned, so if the map is mutable, one holder's changes are
 * seen by every other.
 */
package app.model;

import annotations.NotNull;
import app.row.BucketChunkResult;
import subscription.Subscription;

import java.util.Map;
import java.util.Set;

public class SessionSubscribersHolder {

	@NotNull
	private final Map<Integer, BucketChunkResult<Map<String, Set<Subscription>>>> sessionSubscribers;

	public SessionSubscribersHolder(@NotNull Map<Integer, BucketChunkResult<Map<String, Set<Subscription>>>> sessionSubscribers) {
		this.sessionSubscribers = sessionSubscribers;
	}

	@NotNull
	public Map<Integer, BucketChunkResult<Map<String, Set<Subscription>>>> getSessionSubscribers() {
		return sessionSubscribers;
	}

}
