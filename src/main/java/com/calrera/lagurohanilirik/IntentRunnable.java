package com.calrera.lagurohanilirik;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts an activity from an intent when run.
 */
public class IntentRunnable implements Runnable {

	private final Activity activity;
	private final Intent intent;

	public IntentRunnable(Activity activity, Intent intent) {
		this.activity = activity;
		this.intent = intent;
	}

	@Override
	public void run() {
		activity.startActivity(intent);
	}
}
