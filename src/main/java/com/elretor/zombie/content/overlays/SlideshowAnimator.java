package com.elretor.zombie.content.overlays;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.View;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collection;

import javax.inject.Inject;

/**
 * Manages a cross-fade animation between two given StateViews.
 */
public class SlideshowAnimator implements Animator.AnimatorListener
{
	@Inject AnimatorSetFactory _animatorSetFactory;

	private final StateView _fadeInView;
	private final StateView _fadeOutView;
	private final AnimatorSet _animatorSet;
	private final Object _synchronizer;
	private final boolean _needsSoftwareRendering;
	private final MultiStateOverlayView _msoView;

	private boolean _isCanceled = false;
	private boolean _isTerminated = false;

	private Signal.Handler<StateView> _handler;


	/**
	 * Constructor.
	 *
	 * @param msoView the multi-state overlay view that contains the two state views.
	 * @param fadeInView the state view to fade in.
	 * @param fadeOutView the state view to fade out.
	 * @param duration the duration of the fade animation.
	 * @param signalFactory injected.
	 * @param synchronizer the object to use for synchronizing this class to prevent race conditions.
	 */
	public SlideshowAnimator(MultiStateOverlayView msoView, StateView fadeInView, StateView fadeOutView, int duration, SignalFactory signalFactory,
			Object synchronizer)
	{
		// Injection must run first because _animatorSetFactory is used below to build the animator
		// set.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		// Either view may be null, giving a one-sided fade, but not both.
		if (fadeInView == null && fadeOutView == null)
			throw new InvalidParameterException("Cannot create a crossfade animation without at least one view object.");

		_msoView = msoView;
		_fadeInView = fadeInView;
		_fadeOutView = fadeOutView;
		_synchronizer = synchronizer;
		_animatorSet = _animatorSetFactory.createAnimatorSet();

		Collection<Animator> animators = new ArrayList<Animator>();

		if (fadeInView != null)
		{
			ObjectAnimator fadeIn = ObjectAnimator.ofFloat(_fadeInView, "alpha", new float[] {0.0f,1.0f});
			fadeIn.setDuration(duration);
			animators.add(fadeIn);
		}

		if (fadeOutView != null)
		{
			ObjectAnimator fadeOut = ObjectAnimator.ofFloat(_fadeOutView, "alpha", new float[] {1.0f,0.0f});
			fadeOut.setDuration(duration);
			animators.add(fadeOut);
		}

		_animatorSet.addListener(this);
		_animatorSet.playTogether(animators);

		// Software layers are applied only on API level 15; every other level keeps its current
		// layer type and skips the hardware restore in terminate().
		_needsSoftwareRendering = (Build.VERSION.SDK_INT == 15);
	}

	/**
	 * Sets a handler to call when the crossfade animation is complete, unless the animation is canceled.
	 *
	 * @param handler the handler to call with the faded-in view.
	 */
	public void setAnimationsCompleteHandler(Signal.Handler<StateView> handler)
	{
		_handler = handler;
	}

	public void start()
	{
		synchronized (_synchronizer)
		{
			// A terminated animator is never restarted; start() after cancel() or after completion
			// does nothing.
			if (!_isTerminated)
			{
				if (_fadeInView != null)
				{
					if (_needsSoftwareRendering)
						_fadeInView.setLayerType(View.LAYER_TYPE_SOFTWARE);

					// Remove the msoView visibility blocker so the fade-in view can become visible
					// before the fade-in animation starts.
					_fadeInView.getLifecycleDelegate().removeVisibilityBlocker(_msoView);
				}

				if (_fadeOutView != null && _needsSoftwareRendering)
					_fadeOutView.setLayerType(View.LAYER_TYPE_SOFTWARE);

				_animatorSet.start();
			}
		}
	}

	public void cancel()
	{
		terminate(false);
	}

	public boolean isCanceled()
	{
		return _isCanceled;
	}

	/**
	 * Runs at most once in effect: after a cancel, later calls (including onAnimationEnd fired by
	 * end()) do nothing, so the handler never runs for a canceled animation.
	 */
	private void terminate(boolean isNaturalExpiry)
	{
		synchronized (_synchronizer)
		{
			if (!_isCanceled)
			{
				// Set before anything else so a start() racing with this call on _synchronizer
				// will not start the set afterwards.
				_isTerminated = true;

				if (!isNaturalExpiry)
				{
					_isCanceled = true;
					// end() synchronously triggers onAnimationEnd, which re-enters terminate(true)
					// on the same thread; the lock is reentrant and _isCanceled is already set, so
					// that call is ignored.
					if (_animatorSet.isRunning())
						_animatorSet.end();

					if (_fadeInView != null && _needsSoftwareRendering)
						_fadeInView.setLayerType(View.LAYER_TYPE_HARDWARE);

					if (_fadeOutView != null && _needsSoftwareRendering)
						_fadeOutView.setLayerType(View.LAYER_TYPE_HARDWARE);
				}

				// Re-blocks the faded-out view under the msoView token, undoing the visibility it
				// had while fading; done on both natural end and cancel.
				if (_fadeOutView != null)
					_fadeOutView.getLifecycleDelegate().addVisibilityBlocker(_msoView);

				if (isNaturalExpiry && _handler != null)
					_handler.onDispatch(_fadeInView);
			}
		}
	}


	@Override
	public void onAnimationCancel(Animator animation)
	{
	}

	/**
	 * Fires both on natural completion and when cancel() calls end(); terminate tells the two
	 * apart via _isCanceled.
	 */
	@Override
	public void onAnimationEnd(Animator animation)
	{
		terminate(true);
	}

	@Override
	public void onAnimationRepeat(Animator animation)
	{
	}

	@Override
	public void onAnimationStart(Animator animation)
	{
	}

}
