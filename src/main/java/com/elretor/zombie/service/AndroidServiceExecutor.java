/*
 * Runs tasks on a thread pool owned by a bound Android service. Once connected, execute forwards
 * each task straight to the service; before that it queues the task and starts binding, and
 * onServiceConnected drains the queue into the service. _service, _queue and _connecting are
 * shared between execute and the connection callbacks and are guarded by this executor's monitor.
 */
package com.elretor.zombie.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

/***
 * Task executor implementation that runs all submitted tasks through a bound Android service.
 *
 */
public final class AndroidServiceExecutor implements Executor
{
    /***
     * Android Application Service for executing the submitted tasks.
     *
     */
    public static final class AndroidService extends Service
    {
        /***
         * Binder representing the current instance of the service.
         *
         */
        public class Binder extends android.os.Binder
        {
            AndroidService getService()
            {
                // This works only for clients in the same process, which cast the binder and call
                // the service directly.
                return AndroidService.this;
            }
        }

        private Binder _binder = new Binder();
        /**
         * A cached pool starts threads as needed, so tasks run in parallel with no order between
         * them.
         */
        private Executor _executor = Executors.newCachedThreadPool();

        @Override
        public IBinder onBind(Intent intent)
        {
            // Binding clients reach this service through its binder.
            return _binder;
        }

        public void execute(Runnable task)
        {
            _executor.execute(task);
        }
    }

    private boolean _connecting;
    private AndroidService _service;
    private ServiceConnection _serviceConnection;
    private BlockingQueue<Runnable> _queue = new LinkedBlockingQueue<Runnable>();
    // Weak, so a task that has run is not kept.
    private Set<Runnable> _runningTasks = Collections.newSetFromMap(new WeakHashMap<Runnable, Boolean>());
    private Context _context;

    public AndroidServiceExecutor(Context context)
    {
        _context = context;
        _serviceConnection = new ServiceConnection()
        {
            /**
             * Hands the tasks queued while connecting to the service.
             */
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                synchronized (AndroidServiceExecutor.this)
                {
                    _service = ((AndroidService.Binder) binder).getService();
                    // Tasks queued before the connection are handed over in the order they were
                    // added.
                    for (Runnable task = _queue.poll(); task != null; task = _queue.poll())
                    {
                        _runningTasks.add(task);
                        _service.execute(task);
                    }
                }
            }

            /**
             * The binding stays, so tasks queue until the service is connected again.
             */
            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                synchronized (AndroidServiceExecutor.this)
                {
                    _service = null;
                }
            }
        };
    }

    @Override
    public synchronized void execute(Runnable command)
    {
        if (_service != null)
        {
            _runningTasks.add(command);
            _service.execute(command);
        }
        else
        {
            _queue.add(command);

            // _connecting stays true once binding has started, so later tasks only queue instead
            // of binding again.
            if (!_connecting)
            {
                connectToAndroidService();
            }
        }
    }

    /**
     * Called with the monitor held from execute; BIND_AUTO_CREATE creates the service when no
     * instance is running.
     */
    private synchronized void connectToAndroidService()
    {
        if (_service == null)
        {
            Intent intent = new Intent(_context, AndroidService.class);

            // On failure the task is already queued and _connecting stays false, so the next
            // execute tries to bind again.
            if (!_context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE))
            {
                throw new IllegalStateException("Unable to bind to background service!");
            }

            _connecting = true;
        }
    }
}
