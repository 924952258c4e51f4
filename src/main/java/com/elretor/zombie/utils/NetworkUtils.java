/*
 * Tracks the device's active network and announces changes through a signal. Each activity resume
 * calls monitorNetworkState and each pause calls stopMonitoringNetworkState, which reference-count
 * a connectivity broadcast receiver. Receiver callbacks and explicit refreshes both end in
 * updateNetworkInfo(NetworkInfo). That method compares the new info with the cached one, updates
 * the connected flag, logs the state and dispatches the signal. Cached state is read and written
 * under the instance lock.
 */
package com.elretor.zombie.utils;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.net.ConnectivityManagerCompat;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.elretor.zombie.MainApplication;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class NetworkUtils {
	/**
	 * Filled in on the first updateNetworkInfo call and used by isNetworkMetered.
	 */
	private ConnectivityManager _connectivityManager;

	private boolean _isConnected = false;
	private NetworkInfo _networkInfo = null;
	/**
	 * Counts monitorNetworkState calls not yet matched by stopMonitoringNetworkState; the receiver
	 * is registered on the step from 0 to 1 and unregistered on the step from 1 to 0.
	 */
	private int _monitorCount = 0;

	private final SignalFactory.SignalImpl<NetworkInfo> _networkChangedSignal;

	/**
	 * Reads the active network through the context the broadcast delivers, then applies it like
	 * any other update.
	 */
	private BroadcastReceiver _connectivityReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

			updateNetworkInfo(networkInfo);
		}
	};

	/**
	 * Taken from the application context when the object is built; receiver registration and the
	 * lazy manager lookup both go through it.
	 */
	Context _context = MainApplication.getAppContext();

	@Inject
	public NetworkUtils(SignalFactory signalFactory, ConnectivityManager connectivityManager, Application app) {
		// Ties monitoring to foreground activities: if A resumes, then B resumes, then A pauses,
		// the count goes 1, 2, 1 and the receiver stays registered throughout.
		app.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
			@Override
			public void onActivityStopped(Activity activity) {
			}

			@Override
			public void onActivityStarted(Activity activity) {
			}

			@Override
			public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
			}

			@Override
			public void onActivityResumed(Activity activity) {
				monitorNetworkState();
			}

			@Override
			public void onActivityPaused(Activity activity) {
				stopMonitoringNetworkState();
			}

			@Override
			public void onActivityDestroyed(Activity activity) {
			}

			@Override
			public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			}

		});

		_networkChangedSignal = signalFactory.createSignal();
	}

	public synchronized void monitorNetworkState() {
		// Only the first monitor registers the receiver, and it also takes a fresh reading so the
		// cached state is current before any broadcast arrives.
		if (_monitorCount == 0) {
			IntentFilter connectFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
			_context.registerReceiver(_connectivityReceiver, connectFilter);
			updateNetworkInfo();
		}

		++_monitorCount;
	}

	public synchronized void stopMonitoringNetworkState() {
		// Unregisters only when the last count is released; the guard below ignores extra stop
		// calls at zero, so the count never goes negative.
		if (_monitorCount == 1) {
			_context.unregisterReceiver(_connectivityReceiver);
		}

		if (_monitorCount > 0) {
			--_monitorCount;
		}
	}

	public void updateNetworkInfo() {
		// Looks up the service from the application context on each call rather than using the
		// cached field.
		final ConnectivityManager connectivityManager = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		updateNetworkInfo(networkInfo);
	}

	synchronized void updateNetworkInfo(NetworkInfo newNetworkInfo) {
		final boolean firstUpdate = _connectivityManager == null;
		if (firstUpdate) {
			_connectivityManager = (ConnectivityManager) _context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}

		boolean signalNetworkChanged = false;
		// A changed info replaces the cache and recomputes the connected flag; a null info means
		// offline.
		if (!areNetworkInfosEqual(_networkInfo, newNetworkInfo)) {
			_networkInfo = newNetworkInfo;
			_isConnected = _networkInfo != null && _networkInfo.isConnected();
			signalNetworkChanged = true;
		} else if (_networkInfo != null && _networkInfo.isConnected() != _isConnected) {
			_isConnected = _networkInfo.isConnected();
			signalNetworkChanged = true;
		}

		if (signalNetworkChanged) {
			if (_networkInfo != null) {
				DpsLog.d(DpsLogCategory.UTILS, "Network: %s",
						MoreObjects.toStringHelper(_networkInfo).add("type", _networkInfo.getTypeName()).add("subtype", _networkInfo.getSubtypeName()).add("extra", _networkInfo.getExtraInfo())
								.add("state", _networkInfo.getState()).add("detailedState", _networkInfo.getDetailedState()).add("isAvailable", _networkInfo.isAvailable())
								.add("isFailover", _networkInfo.isFailover()).add("isRoaming", _networkInfo.isRoaming()).add("reason", _networkInfo.getReason())
								.add("isMetered", isNetworkMetered()).toString());
			} else {
				DpsLog.d(DpsLogCategory.UTILS, "Network: none");
			}

			// Listeners receive the cached info, which is null when no network is active; dispatch
			// runs while the lock is held.
			_networkChangedSignal.dispatch(_networkInfo);
		}
	}

	public synchronized boolean isOnline() {
		return _isConnected;
	}

	public synchronized NetworkInfo getNetworkInfo() {
		return _networkInfo;
	}

	public Signal<NetworkInfo> getNetworkChangedSignal() {
		return _networkChangedSignal;
	}

	/**
	 * Asks the compat helper about the active network through the manager cached by the first
	 * update.
	 */
	public boolean isNetworkMetered() {
		return ConnectivityManagerCompat.isActiveNetworkMetered(_connectivityManager);
	}

	/**
	 * Compares field by field rather than by reference: two nulls count as equal, one null as
	 * different, and isConnected is not compared.
	 */
	boolean areNetworkInfosEqual(NetworkInfo a, NetworkInfo b) {
		if (a == b) {
			return true;
		}

		if (a == null || b == null) {
			return false;
		}

		return Objects.equal(a.getType(), b.getType()) && Objects.equal(a.getSubtype(), b.getSubtype()) && Objects.equal(a.getState(), b.getState())
				&& Objects.equal(a.getDetailedState(), b.getDetailedState()) && Objects.equal(a.isAvailable(), b.isAvailable()) && Objects.equal(a.isFailover(), b.isFailover())
				&& Objects.equal(a.isRoaming(), b.isRoaming()) && Objects.equal(a.getExtraInfo(), b.getExtraInfo()) && Objects.equal(a.getReason(), b.getReason());
	}
}
