package com.calrera.lagurohanilirik;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Runs a tick once a second on a timer thread while started, e.g. to update the play time.
 * Starting a started timer and stopping a stopped one do nothing; it can be started again.
 */
public class ProgressTimer {

	private static final long PERIOD_MS = 1000;

	private final Runnable tick;
	private Timer timer;

	public ProgressTimer(Runnable tick) {
		this.tick = tick;
	}

	public synchronized void start() {
		if (timer == null) {
			timer = new Timer(true);
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					tick.run();
				}
			}, 0, PERIOD_MS);
		}
	}

	public synchronized void stop() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}
}
