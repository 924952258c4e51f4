/*
 * Turns Android's application-wide activity lifecycle callbacks into signals. The constructor
 * registers an inner listener with the application and creates one signal per lifecycle event.
 * Each callback then dispatches the activity, or, for create and save-state, an ActivityBundle
 * pairing the activity with its Bundle. Listeners subscribe through the getters, and because each
 * instance registers its own listener, the class is annotated as a singleton.
 */
package com.elretor.zombie.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.elretor.zombie.MainApplication;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Service that dispatches signals for the events in an Activity-lifecycle
 *
 * In each lifecycle method a instance of the current activity is passed
 * automatically.
 *
 *
 */
@Singleton
public class ActivityLifecycleService {

	private final SignalFactory.SignalImpl<ActivityBundle> _activityCreatedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStartedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPostResumedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityPausedSignal;
	private final SignalFactory.SignalImpl<Activity> _activityStoppedSignal;
	private final SignalFactory.SignalImpl<ActivityBundle> _activitySaveInstanceStateSignal;
	private final SignalFactory.SignalImpl<Activity> _activityDestroyedSignal;


	@Inject
	public ActivityLifecycleService(MainApplication app, SignalFactory signalFactory) {

		app.registerActivityLifecycleCallbacks(new ActivityLifecycleCallbackListener());

		_activityCreatedSignal = signalFactory.createSignal();
		_activityStartedSignal = signalFactory.createSignal();
		_activityResumedSignal = signalFactory.createSignal();
		_activityPostResumedSignal = signalFactory.createSignal();
		_activityPausedSignal = signalFactory.createSignal();
		_activityStoppedSignal = signalFactory.createSignal();
		_activitySaveInstanceStateSignal = signalFactory.createSignal();
		_activityDestroyedSignal = signalFactory.createSignal();
	}


	public Signal<Activity> getActivityResumedSignal() {
		return _activityResumedSignal;
	}


	public Signal<Activity> getActivityPostResumedSignal() {
		return _activityPostResumedSignal;
	}


	public Signal<Activity> getActivityPausedSignal() {
		return _activityPausedSignal;
	}


	public Signal<Activity> getActivityDestroyedSignal() {
		return _activityDestroyedSignal;
	}


	/**
	 * An inner class, so each callback reaches the enclosing service's signal fields; it is the
	 * only listener this service registers.
	 */
	private class ActivityLifecycleCallbackListener implements Application.ActivityLifecycleCallbacks {

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// savedInstanceState is null when the activity is created fresh rather than restored,
			// so ActivityBundle.bundle may be null.
			_activityCreatedSignal.dispatch(new ActivityBundle(activity, savedInstanceState));
		}


		@Override
		public void onActivityStarted(Activity activity) {
			_activityStartedSignal.dispatch(activity);
		}


		@Override
		public void onActivityResumed(Activity activity) {
			// Resumed is dispatched before post-resumed, so the post-resumed signal for an
			// activity is dispatched only after the resumed dispatch for it has been made.
			_activityResumedSignal.dispatch(activity);
			_activityPostResumedSignal.dispatch(activity);
		}


		@Override
		public void onActivityPaused(Activity activity) {
			_activityPausedSignal.dispatch(activity);
		}


		@Override
		public void onActivityStopped(Activity activity) {
			_activityStoppedSignal.dispatch(activity);
		}


		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			// outState is the Bundle the activity saves its state into, so listeners receive it
			// while it is being written.
			_activitySaveInstanceStateSignal.dispatch(new ActivityBundle(activity, outState));
		}


		@Override
		public void onActivityDestroyed(Activity activity) {
			_activityDestroyedSignal.dispatch(activity);
		}
	}


	/**
	 * Immutable pair used as the payload of the created and save-state signals, since those
	 * callbacks carry a Bundle alongside the activity.
	 */
	public static class ActivityBundle {
		public final Activity activity;
		public final Bundle bundle;


		public ActivityBundle(Activity activity, Bundle bundle) {
			this.activity = activity;
			this.bundle = bundle;
		}
	}
}
