package com.elretor.zombie.content;

import android.graphics.Rect;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.elretor.zombie.foliomodel.Dimension;
import com.elretor.zombie.foliomodel.HorizontalJustification;
import com.elretor.zombie.foliomodel.ScalingBehavior;
import com.elretor.zombie.foliomodel.VerticalJustification;
import com.elretor.zombie.image.RefCountedBitmap;
import com.elretor.zombie.utils.concurrent.PrioritizedTaskScheduler;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Common base class for renderers whose result is a single image, rendered asynchronously.
 */
public abstract class AbstractRenderer {
	/**
	 * Must be set through setLoadPriority before renderAsync, which throws otherwise.
	 */
	private LoadPriority _loadPriority = null;
	/**
	 * The in-flight task; non-null only from scheduling until it completes or is cancelled.
	 */
	private ListenableFutureTask<RefCountedBitmap> _renderTask = null;
	private final PrioritizedTaskScheduler<LoadPriority> _taskScheduler;
	
	public AbstractRenderer(PrioritizedTaskScheduler<LoadPriority> taskScheduler) {
		_taskScheduler = taskScheduler;
	}
	
	/**
	 * Let the renderer perform its operation asynchronously.
	 * @param resultListener A listener which will be passed the result on completion
	 */
	public synchronized ListenableFuture<RefCountedBitmap> renderAsync(final FutureCallback<RefCountedBitmap> resultListener) {
		// Checked first so nothing is scheduled without a priority.
		if (_loadPriority == null) {
			throw new IllegalStateException("A LoadPriority was never set for this Renderer!");
		}
		// A render already in flight is shared; in that case resultListener is not registered.
		if (_renderTask != null) {
			return _renderTask;
		}
		ListenableFutureTask<RefCountedBitmap> task = ListenableFutureTask.create(new Callable<RefCountedBitmap>() {
			@Override
			public RefCountedBitmap call() throws Exception {
				return render();
			}
		});
		
		// Set up our own callback for when the underlying task is complete so we can clear our reference
		Futures.addCallback(task, new FutureCallback<RefCountedBitmap>() {
			@Override
			public void onSuccess(RefCountedBitmap result) {
				// Cleared on success or failure so the next renderAsync starts a new render.
				clearRenderTask();
			}
			@Override
			public void onFailure(Throwable t) {
				// Cancellation also lands here, through the future's failure path.
				clearRenderTask();
			}
		}, MoreExecutors.directExecutor());
		
		// Register the consumer handler of the result if one was provided
		if (resultListener != null) {
			Futures.addCallback(task, resultListener, MoreExecutors.directExecutor());
		}
		
		// The task is stored only after scheduling; both happen under the lock, so a concurrent
		// call cannot schedule a second task.
		_taskScheduler.schedule(task, _loadPriority);
		_renderTask = task;
		return task;
	}
	
	/**
	 * Set the load priority, rescheduling any outstanding render with the new priority.
	 */
	public synchronized void setLoadPriority(LoadPriority loadPriority) {
		// Same priority is a no-op, so the scheduler is not asked to reschedule.
		if (loadPriority != _loadPriority) {
			if (_renderTask != null) {
				// Reschedules the existing task instead of creating one, so its listeners stay
				// attached.
				_taskScheduler.schedule(_renderTask, loadPriority);
			}
			_loadPriority = loadPriority;
		}
	}
	
	/**
	 * Cancel any outstanding render.
	 */
	public synchronized void cancel() {
		if (_renderTask != null) {
			// Interrupts a running render; the clear callback then runs on the cancelled future.
			_renderTask.cancel(true);
		}
		// Cleared even if the callback has not run yet, so a new render can start at once.
		_renderTask = null;
	}
	
	/**
	 * Render the input image.
	 * This function may block until rendering has completed.
	 * @throws OutOfMemoryError If the system runs out of memory while rendering
	 */
	public abstract RefCountedBitmap render() throws InterruptedException, ExecutionException, OutOfMemoryError;
	
	
	/**
	 * Defaults to false, unless reimplemented by a subclass
	 */
	public boolean isViewportScalable() {
		return false;
	}
	
	/**
	 * Defaults to no-op, unless reimplemented by a subclass
	 */
	public void setScalingFactor(float xScale, float yScale) {
		
	}
	
	
	/**
	 * Defaults to no-op, unless reimplemented by a subclass
	 * Set the surface area of the widget
	 */
	public void setViewport(Rect rect) {
		
	}

	
	/**
	 * Defaults to null, unless reimplemented by a subclass
	 * Get the surface area of the widget
	 */
	public Rect getViewport() {
		return null;
	}

	/**
	 * Defaults to no-op, unless reimplemented by a subclass
	 * Uses the content's declared size to set the surface area of of the widget
	 */
	public void setContentDeclaredSize(Dimension declaredSize) {
		
	}
	
	/**
	 * Defaults to no-op, unless reimplemented by a subclass
	 */
	public void setScalingBehavior(ScalingBehavior scalingBehavior) {
		
	}
	
	
	/**
	 * Defaults to no-op, unless reimplemented by a subclass
	 * Free up loaded resources because we're not likely to need them again
	 */
	public void unload() {
		
	}

	public void setWindowSize(Dimension windowSize) {
		
	}
	
	/**
	 * Drops the reference to the finished render task.
	 */
	private synchronized void clearRenderTask() {
		_renderTask = null;
	}

	public void setHorizontalJustification(HorizontalJustification horizontalJustification) {

	}

	public void setVerticalJustification(VerticalJustification verticalJustification) {
		
	}
	
}
