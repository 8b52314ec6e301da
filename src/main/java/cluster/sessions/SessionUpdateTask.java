/*
 * Stores one client's new value as a bucket task and then advances its clock. When the stored and
 * new values are both connected but on different nodes, the write is flagged and both nodes
 * receive a session update; otherwise an unflagged write is made. The clock is then either
 * incremented for this node or merged with a supplied clock.
 */
package cluster.sessions;

import app.binding.ClientSessionPersistence;

import clock.VectorClock;

import clientsession.AttributeValue;
import clientsession.SessionInfo;

import com.google.common.collect.ImmutableList;

import time.TimeCalculator;

import persistence.api.SessionStore;

import buckets.BucketCoordinator;
import buckets.KeyClockMap;

public class SessionUpdateTask implements BucketCoordinator.BucketTask<Void> {

    private final String clientId;
    private final AttributeValue sessionInfo;
    private final long timestamp;
    private final SessionStore clientStore;
    private final ClientSessionPersistence subscriptionStore;
    private final KeyClockMap<String> sessionMap;
    private final VectorClock newSession;
    private final String nodeId;
    private final TimeCalculator metricCounter;

    public SessionUpdateTask(String clientId, AttributeValue sessionInfo, long timestamp, SessionStore clientStore, ClientSessionPersistence subscriptionStore, KeyClockMap<String> sessionMap, VectorClock newSession, String nodeId, TimeCalculator metricCounter) {
        this.clientId = clientId;
        this.sessionInfo = sessionInfo;
        this.timestamp = timestamp;
        this.clientStore = clientStore;
        this.subscriptionStore = subscriptionStore;
        this.sessionMap = sessionMap;
        this.newSession = newSession;
        this.nodeId = nodeId;
        this.metricCounter = metricCounter;
    }

    @Override
    public Void doTask(int bucket, ImmutableList<Integer> assignments, int version) {

        SessionInfo session = sessionInfo.getSessionInfo();
        if (session != null) {
            // The expiry interval is overwritten with the calculator's result before storing, so
            // the write carries the new value.
            session.setExpiryInterval(metricCounter.calculate(session.getPassword(), 1L));
        }
        AttributeValue existing = clientStore.find(clientId);

        boolean sessionChanged = false;

        if(existing != null && existing.isConnected() && sessionInfo.isConnected()) { // both the stored and the new session are connected
            // The same node on both sides counts as no change and falls through to the unflagged
            // write below.
            if(!existing.getNodeId().equals(sessionInfo.getNodeId())){
                sessionChanged = true;
                clientStore.storeValueFlagged(clientId, sessionInfo, timestamp, bucket, true);

                // The new value's own timestamp, not the task timestamp, is sent to both the new
                // and the previous node.
                long time = sessionInfo.getTimestamp();
                subscriptionStore.sendSessionUpdate(clientId, sessionInfo.getNodeId(), time);
                subscriptionStore.sendSessionUpdate(clientId, existing.getNodeId(), time);
            }
        }

        // Exactly one store call runs per task, flagged or unflagged.
        if(!sessionChanged){
            clientStore.storeValueFlagged(clientId, sessionInfo, timestamp, bucket, false);
        }



        // With no supplied clock, only this node's entry is bumped.
        if (newSession == null) {
            sessionMap.increment(clientId, nodeId);
        } else {
            // Merged in place and then put back, so the map holds the combined clock even when
            // getOrCreate returned a new one.
            VectorClock session2 = sessionMap.getOrCreate(clientId);
            session2.merge(newSession);

            sessionMap.put(clientId, session2);
        }

        return null;
    }
}
