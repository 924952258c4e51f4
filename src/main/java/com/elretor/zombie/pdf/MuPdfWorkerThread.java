/*
 * Runs a Looper on its own thread so that other threads can post Runnables that run there one by
 * one, in order. The creator passes in a lock object, starts the thread and waits on that object
 * until isReady returns true. run prepares the looper, creates the Handler, marks the thread ready
 * and notifies before it starts looping.
 */
package com.elretor.zombie.pdf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;

public class MuPdfWorkerThread extends Thread
{
	private Object _readySignal = null;
	private Handler _handler = null;
	private boolean _ready = false;

	public MuPdfWorkerThread(Object readySignal)
	{
		this._readySignal = readySignal;
	}

	public synchronized boolean isReady()
	{
		return this._ready;
	}
	
	/**
	 * A post made before run has created the handler is logged and dropped.
	 */
	public synchronized void post(Runnable runnable)
	{
		if (this._handler == null)
		{
			DpsLog.e(DpsLogCategory.PDF, "MuPdfWorkerThread._handler is null");
		}
		else
		{
			Message msg = _handler.obtainMessage();
			msg.what = 0;
			msg.obj = runnable;
			_handler.sendMessage(msg);
		}
	}

	@Override
	public void run()
	{
		this.setName("MuPdfWorkerThread");
		Looper.prepare();

		// Created after Looper.prepare so that it binds to this thread's looper; a message with
		// what 0 runs its Runnable on this thread.
		this._handler = new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				switch (message.what)
				{
				case 0:
				{
					((Runnable) message.obj).run();
					break;
				}
				}
			}
		};

		// Set before the notify, so a creator that begins waiting late still sees true in its
		// isReady loop and does not wait forever.
		this._ready = true;

		synchronized (this._readySignal)
		{
			this._readySignal.notify();
		}

		// Blocks here, running posted messages, for as long as the looper runs.
		Looper.loop();
	}
}
