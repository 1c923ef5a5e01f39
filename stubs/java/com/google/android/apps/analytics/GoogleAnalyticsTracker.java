package com.google.android.apps.analytics;

import android.content.Context;

/**
 * Stand-in for the analytics library's tracker. Analytics is not rebuilt here: this keeps just
 * the calls the app makes and sends nothing anywhere.
 */
public class GoogleAnalyticsTracker {
	private static final GoogleAnalyticsTracker instance = new GoogleAnalyticsTracker();

	public static GoogleAnalyticsTracker getInstance() {
		return instance;
	}

	public void startNewSession(String accountId, int dispatchPeriod, Context context) {
	}

	public void trackPageView(String page) {
	}

	public void trackEvent(String category, String action, String label, int value) {
	}

	public void stopSession() {
	}
}
