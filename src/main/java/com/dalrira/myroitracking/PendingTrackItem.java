/*
 * Holds a tracking event that StateManager queues while no install referrer is cached, pairing its
 * ENGAGEMENT or SESSION type with its data map, which is stored as given.
 */
package com.dalrira.myroitracking;

import java.util.Map;

public final class PendingTrackItem {

    private final TrackType trackType;
    private final Map<String, String> data;

    public PendingTrackItem(TrackType trackType, Map<String, String> data) {
        this.trackType = trackType;
        this.data = data;
    }

    public TrackType getTrackType() {
        return this.trackType;
    }

    public Map<String, String> getData() {
        return this.data;
    }

    //@formatter:off
    enum TrackType {
        ENGAGEMENT,
        SESSION
    }
    //@formatter:on

}
