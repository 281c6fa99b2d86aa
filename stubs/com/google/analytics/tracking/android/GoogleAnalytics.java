// Stand-in for Google Analytics v3: hands out trackers that write to the Android log.
package com.google.analytics.tracking.android;

import android.content.Context;

public class GoogleAnalytics {

	public static GoogleAnalytics getInstance(Context context) {
		return new GoogleAnalytics();
	}

	public Tracker getTracker(String trackingId) {
		return new Tracker(trackingId);
	}
}
