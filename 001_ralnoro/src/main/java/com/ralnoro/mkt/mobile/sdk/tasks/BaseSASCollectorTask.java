package com.ralnoro.mkt.mobile.sdk.tasks;

/**
 * A Runnable used to perform segment data operations against the EPS Mobile Application.
 * 
 */
public abstract class BaseSASCollectorTask implements Runnable {

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.lang.Runnable#run()
	 */
	@Override
	public abstract void run();

}
