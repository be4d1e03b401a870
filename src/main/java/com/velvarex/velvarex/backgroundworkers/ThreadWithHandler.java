/*
 * Wraps a Runnable in a MelroraThread whose flag is true only while the Runnable runs, then
 * signals completion to the Handler with message what 0.
 */
package com.velvarex.velvarex.backgroundworkers;

import android.os.Handler;
import android.util.Log;

/**
 * Runs the given Runnable off the UI thread, then sends an empty message to the handler. The
 * message is sent even when the Runnable throws, so the handler always gets its result.
 */
public class ThreadWithHandler extends MelroraThread {
	private Handler handler;
	private Runnable runnable;

	public ThreadWithHandler(Handler handler, Runnable runnable) {
		super();

		this.handler = handler;
		this.runnable = runnable;
	}

	@Override
	public void run() {
		setRunning(true);

		try {
			runnable.run();
		} catch (Exception e) {
			// Only Exception is caught here; an Error still passes through finally, so the flag
			// resets and the message is sent before it propagates.
			Log.e("Melrora", "ThreadWithHandler exception: " + e.toString());
		} finally {
			setRunning(false);
			handler.sendEmptyMessage(0);
		}
	}
}
