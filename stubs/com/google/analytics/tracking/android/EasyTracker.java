// Stand-in for Google Analytics v3's EasyTracker: activity starts and stops are not tracked.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {

	public static EasyTracker getInstance(Context context) {
		return new EasyTracker();
	}

	public void activityStart(Activity activity) {
	}

	public void activityStop(Activity activity) {
	}
}
