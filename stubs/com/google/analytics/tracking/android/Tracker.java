// Stand-in for a Google Analytics v3 tracker: send() writes the hit to the Android log.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Log.i("Analytics", "hit sent to " + trackingId + ": " + params);
	}
}
