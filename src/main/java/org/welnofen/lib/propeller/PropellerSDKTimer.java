package org.welnofen.lib.propeller;

import java.util.Timer;
import java.util.TimerTask;

/**
 * A timer that runs a task on its own thread, once after a delay or repeatedly with a period.
 * start() (re)schedules the task, stop() unschedules it; the timer can be started again until it is
 * cancelled.
 *
 */
final class PropellerSDKTimer extends Timer {

	private Runnable mRunnable;
	private long mDelay;
	private long mPeriod;
	private boolean mFixedRate;
	private TimerTask mTimerTask;

	/**
	 * A one shot timer
	 *
	 * @param runnable
	 *            The task
	 * @param delay
	 *            Delay in milliseconds before the task runs
	 */
	PropellerSDKTimer(Runnable runnable, long delay) {
		this(runnable, delay, 0L, false);
	}

	/**
	 * A repeating timer
	 *
	 * @param runnable
	 *            The task
	 * @param delay
	 *            Delay in milliseconds before the first run
	 * @param period
	 *            Time in milliseconds between runs
	 * @param fixedRate
	 *            Whether runs are scheduled at a fixed rate rather than a fixed delay after the previous run
	 */
	PropellerSDKTimer(Runnable runnable, long delay, long period, boolean fixedRate) {
		// The second argument makes the timer thread a daemon, so a pending task never keeps the
		// process alive.
		super("PropellerSDKTimer", true);
		mRunnable = runnable;
		mDelay = delay;
		mPeriod = period;
		mFixedRate = fixedRate;
	}

	synchronized void start() {
		// A TimerTask can be scheduled only once, so each start cancels the previous task and
		// builds a fresh one; calling start twice never leaves two tasks running.
		stop();
		mTimerTask = new TimerTask() {
			@Override
			public void run() {
				mRunnable.run();
			}
		};
		// A period of zero or less means one shot; Timer rejects non-positive periods for
		// repeating schedules.
		if (mPeriod <= 0L) {
			schedule(mTimerTask, mDelay);
		}
		else if (mFixedRate) {
			scheduleAtFixedRate(mTimerTask, mDelay, mPeriod);
		}
		else {
			schedule(mTimerTask, mDelay, mPeriod);
		}
	}

	synchronized void stop() {
		// Calling stop before any start does nothing; cancelling only the task leaves the Timer
		// itself usable for the next start.
		if (mTimerTask != null) {
			mTimerTask.cancel();
			mTimerTask = null;
		}
	}
}
