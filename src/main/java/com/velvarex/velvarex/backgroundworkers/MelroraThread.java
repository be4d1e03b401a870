/*
 * Thread base class carrying a running flag and an optional Context for the app's workers; it adds
 * no behaviour of its own to run.
 */
package com.velvarex.velvarex.backgroundworkers;

import android.content.Context;

/**
 * Base thread of the app's background workers. Subclasses set the running flag themselves in
 * run(); other threads poll it to know whether a worker is still busy.
 */
public class MelroraThread extends Thread {

	/**
	 * Read from other threads, so it is volatile.
	 */
	private volatile boolean running = false;

	/**
	 * Null unless setContext is called before the worker needs it.
	 */
	private Context context;

	public MelroraThread() {
		super();
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public boolean isRunning() {
		return running;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}
}
