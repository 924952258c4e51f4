package com.elretor.zombie.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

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
        }

        private Binder _binder;
        private Executor _executor = Executors.newCachedThreadPool();

        @Override
        public IBinder onBind(Intent intent)
        {
            // Returns the binder field as it stands; binding clients rely on it to reach this
            // service.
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
    private BlockingQueue<Runnable> _queue;
    private Set<Runnable> _runningTasks;
    private Context _context;

    /**
     * Tasks submitted before the service is connected are queued; only a connected service gets
     * them straight away.
     */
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

            // The _connecting flag prevents a second bind while the first is still pending.
            if (!_connecting)
            {
                connectToAndroidService();
            }
        }
    }

    private synchronized void connectToAndroidService()
    {
        if (_service == null)
        {
            Intent intent = new Intent(_context, AndroidService.class);

            // A failed bind throws, leaves _connecting false, and keeps the task in the queue, so
            // the next execute tries to bind again.
            if (!_context.bindService(intent, _serviceConnection, Context.BIND_AUTO_CREATE))
            {
                throw new IllegalStateException("Unable to bind to background service!");
            }

            _connecting = true;
        }
    }
}
