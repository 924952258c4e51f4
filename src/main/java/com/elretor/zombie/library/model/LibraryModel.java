/*
 * Holds the device's library state: folios keyed by id and subscriptions keyed by hash key. Both
 * are loaded lazily from their DAOs on first access and exposed as signaling maps. Writers must
 * present the current ModificationKey, which is handed to a state-changing operation when it
 * registers and replaced when that operation completes; removeFolios also accepts a key that every
 * listed folio accepts. update, signIn, signOut and subscribe start an operation only while no
 * state-changing operation is current, and signOut instead cancels a running update and chains
 * itself to that update's removal. Changes to isSignedIn, currentStateChangingOperation and
 * isCurrentlySubscribed are broadcast on the changed signal.
 */
package com.elretor.zombie.library.model;

import com.elretor.zombie.auth.AuthenticationProvider;
import com.elretor.zombie.configuration.SettingsService;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.operation.LibraryUpdate;
import com.elretor.zombie.library.operation.Operation;
import com.elretor.zombie.library.operation.OperationFactory;
import com.elretor.zombie.library.operation.OperationOwner;
import com.elretor.zombie.library.operation.SignIn;
import com.elretor.zombie.library.operation.SignOut;
import com.elretor.zombie.library.operation.Subscribe;
import com.elretor.zombie.model.Folio;
import com.elretor.zombie.model.FolioFactory;
import com.elretor.zombie.model.PropertyChange;
import com.elretor.zombie.model.Subscription;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.purchasing.PurchasingService;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.signal.collection.SignalingHashMap;
import com.elretor.zombie.signal.collection.SignalingMap;
import com.elretor.zombie.utils.AssetUtils;
import com.elretor.zombie.utils.ModificationKey;
import com.elretor.zombie.utils.concurrent.BackgroundExecutor;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * The local state of this device: folios, subscriptions and the operations running against them.
 */
@Singleton
public class LibraryModel implements OperationOwner {
	/**
	 * These are set by the inject adapter after the constructor returns, so the constructor cannot
	 * use any of them.
	 */
	@Inject PersistenceManager _persistenceManager;
	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;
	@Inject SignalFactory _signalFactory;
	@Inject FolioFactory _folioFactory;
	@Inject AssetUtils _assetUtils;
	@Inject SettingsService _settingsService;

	/**
	 * validateKey compares against this by identity; it is replaced whenever the current
	 * state-changing operation completes, so a key held by a finished operation stops passing.
	 */
	protected ModificationKey _modificationKey = new ModificationKey();
	/**
	 * Every operation registered and not yet completed, keyed by operation id.
	 */
	protected final SignalingHashMap<String, Operation<?>> _currentOperations = new SignalingHashMap<String, Operation<?>>();
	/**
	 * At most one at a time, because registerOperation throws when a second one arrives while this
	 * is set.
	 */
	protected Operation<?> _currentStateChangingOperation = null;

	/**
	 * Each flag is flipped on the first load attempt and also serves as the lock for that load.
	 */
	private AtomicBoolean _haveLoadedFolios = new AtomicBoolean(false);
	protected AtomicBoolean _haveLoadedSubscriptions = new AtomicBoolean(false);

	private final SignalingHashMap<String, Folio> _folios = new SignalingHashMap<String, Folio>();
    private final SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _subscriptions = new SignalingHashMap<Subscription.SubscriptionHashKey, Subscription>();

	private String _serverLastModifiedDate = null;
    /**
     * The subscription chosen because it has no end date, or null; refreshIsCurrentlySubscribed
     * keeps this field and the handler registration on it in step.
     */
    private Subscription _activeSubscription = null;

    /**
     * Added with addOnce by signOut, so it runs a single time once the cancelled update has been
     * removed.
     */
    private final Signal.Handler<Operation<Void>> _chainedSignOutHandler = new Signal.Handler<Operation<Void>>(){
        @Override
        public void onDispatch(Operation<Void> signal) {
            _signOut();
        }
    };

    final AuthenticationProvider _authenticationProvider;

	/**
	 * Only endDate matters because the active subscription is the one with no end date; for
	 * example, setting an end date on it makes the refresh choose another open subscription or
	 * none.
	 */
	private final Signal.Handler<List<PropertyChange<Subscription>>> _subscriptionChangedHandler = new Signal.Handler<List<PropertyChange<Subscription>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Subscription>> propertyChanges) {
            for (PropertyChange<Subscription> change : propertyChanges) {
                if (change.getPropertyName().equals("endDate")) {
                    LibraryModel.this.refreshIsCurrentlySubscribed();
                }
            }
        }
    };

    private final Signal.Handler<Boolean> _authenticationChangedHandler = new Signal.Handler<Boolean>(){
        @Override
        public void onDispatch(Boolean value) {
            boolean authenticated = value;
            // The old value is taken as the negation of the new one, so true reports isSignedIn
            // going from false to true.
            _changedSignal.dispatch(PropertyChange.createList(LibraryModel.this, "isSignedIn", !authenticated, authenticated));
        }
    };

	private final SignalFactory.SignalImpl<List<PropertyChange<LibraryModel>>> _changedSignal;
	@Inject
	public LibraryModel(SignalFactory signalFactory, AuthenticationProvider authenticationProvider) {
		_changedSignal = signalFactory.createSignal();
		_authenticationProvider = authenticationProvider;
		// The handler is registered here, so authentication changes reach listeners from
		// construction onwards.
		_authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
	}

	public SignalingMap<String, Folio> getFolios() {
		try {
			return _getFolios();
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}

		// Reached only when _getFolios throws, and the map is returned as it stands, possibly
		// empty.
		return _folios;
	}

	private SignalingHashMap<String, Folio> _getFolios() throws SQLException {
		synchronized (_haveLoadedFolios) {
			// getAndSet runs before loading, so the load happens at most once; if it fails, later
			// calls return whatever the map holds and do not retry, and other threads wait on the
			// flag's lock until the first load ends.
			if (!_haveLoadedFolios.getAndSet(true)) {
                synchronized (LibraryModel.this) {
                    try {
						for (Folio folio : Folio.getDao()) {
							// A folio that should not persist and has an installed version of -1
							// or lower is removed from storage instead of being loaded.
							if (!folio.shouldPersist() && folio.getInstalledVersion() <= -1) {
								folio.unpersist();
							} else {
								_folios.put(folio.getId(), folio);
							}
						}
                    } catch (SQLException ex) {
                        DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
                    }
                }

            }
		}
		return _folios;
	}

    public SignalingMap<Subscription.SubscriptionHashKey, Subscription> getSubscriptions() {
		return _getSubscriptions();
	}

    private SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> _getSubscriptions() {
		synchronized (_haveLoadedSubscriptions) {
			// Same once-only load as _getFolios. The _getSubscriptions call nested inside
			// refreshIsCurrentlySubscribed returns at once because the flag is already set and
			// Java monitors are reentrant for this thread.
			if (!_haveLoadedSubscriptions.getAndSet(true)) {
				try {
					synchronized (LibraryModel.this) {
						for (Subscription subscription : Subscription.getDao()) {
							_subscriptions.put(subscription.getHashKey(), subscription);
						}

						refreshIsCurrentlySubscribed();
					}
				} catch (SQLException ex) {
					DpsLog.e(DpsLogCategory.DATABASE, ex, "There was a problem accessing the Database");
				}
			}
		}
		return _subscriptions;
	}

    public Signal<List<PropertyChange<LibraryModel>>> getChangedSignal() {
        return _changedSignal;
    }

    /**
     * Dump the list of Folios into the LibraryModel (if you have the modificationKey!)
     */
    public void addFolios(ModificationKey modificationKey, List<Folio> folios) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

		try {
			// Building the map first keeps putAll as the only step under the monitor; duplicate
			// ids in the input collapse, and the last folio wins.
			Map<String, Folio> temp = new HashMap<String, Folio>();
			for (Folio folio : folios) {
				temp.put(folio.getId(), folio);
			}
			SignalingHashMap<String, Folio> folioList = _getFolios();
            synchronized (LibraryModel.this) {
                folioList.putAll(temp);
            }
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}
	}

	/**
	 * Removes the given folios from the library. Without the library's modificationKey,
	 * every folio in the list must accept the key.
	 */
	public void removeFolios(ModificationKey modificationKey, List<Folio> folios) {
		if (!validateKey(modificationKey)) {
			// With an empty list the loop never runs, found stays false and the call throws unless
			// the library key was given.
			boolean found = false;
			for (Folio folio: folios) {
				found = folio.validateKey(modificationKey);
				if (!found) {
					break;
				}
			}

			if (!found) {
				throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
			}
		}

		try {
			List<String> temp = new ArrayList<String>();
			for (Folio folio : folios) {
				temp.add(folio.getId());
			}
			SignalingHashMap<String, Folio> folioList = _getFolios();
            synchronized (LibraryModel.this) {
                // Ids that are not in the map are simply absent from the removal.
                folioList.removeAll(temp);

            }
		} catch (SQLException e) {
			DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem accessing the Database");
		}
	}


	public void addSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

        Map<Subscription.SubscriptionHashKey, Subscription> toAdd = new HashMap<Subscription.SubscriptionHashKey, Subscription>();
		for (Subscription subscription : subscriptions) {
			// Duplicate hash keys collapse to the last subscription in the list.
			toAdd.put(subscription.getHashKey(), subscription);
		}

        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionList = _getSubscriptions();
        synchronized (LibraryModel.this) {
            subscriptionList.putAll(toAdd);
            // Refreshing under the same monitor keeps the active subscription in step with the map
            // contents.
            refreshIsCurrentlySubscribed();
        }
	}

	public void removeSubscriptions(ModificationKey modificationKey, List<Subscription> subscriptions) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

        List<Subscription.SubscriptionHashKey> toRemove = new ArrayList<Subscription.SubscriptionHashKey>();
		for (Subscription subscription: subscriptions) {
			toRemove.add(subscription.getHashKey());
		}

        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptionsList = _getSubscriptions();
        synchronized (LibraryModel.this) {
            subscriptionsList.removeAll(toRemove);
            refreshIsCurrentlySubscribed();
        }
	}

	/**
	 * Returns null when a state-changing operation is already current or when start reports a
	 * double start; callers must check for null.
	 */
	public LibraryUpdate update() {
		LibraryUpdate op = null;
		if (getCurrentStateChangingOperation() == null) {

			op = _operationFactory.createUpdate(this);
			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
				op = null;
			}
		}
		return op;
	}

    public SignIn signIn(String username, String password) {
        SignIn op = null;
		if (getCurrentStateChangingOperation() == null) {
            op = _operationFactory.createSignIn(username, password, null);
            try {
                op.start(_executor);
            } catch (Operation.DoubleStartException e) {
                DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
                op = null;
            }
		}
        return op;
    }

	/**
	 * Returns null when it chains onto an update, because the SignOut is created later by the
	 * handler; if another kind of state-changing operation is current, nothing happens and null is
	 * returned.
	 */
	public SignOut signOut () {
        Operation<?> currentStateChangingOperation = getCurrentStateChangingOperation();

        SignOut signOut = null;

        if ( currentStateChangingOperation == null ) {
            signOut = _signOut();
        } else {
            // A running update is cancelled first; signing out follows once it is removed
            if ( currentStateChangingOperation instanceof LibraryUpdate ) {
                LibraryUpdate libraryUpdate = (LibraryUpdate) currentStateChangingOperation;
                // The handler is attached before cancel so that the removal cannot fire before the
                // sign-out is chained.
                libraryUpdate.getRemovedSignal().addOnce(_chainedSignOutHandler);
                currentStateChangingOperation.cancel();
            }
        }
        return signOut;
    }

    private SignOut _signOut () {
		SignOut op = null;
		// Checked again because, when reached through the chained handler, the cancelled update
		// must already have been cleared.
		if (getCurrentStateChangingOperation() == null) {
			op = _operationFactory.createSignOut();
			try {
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
				op = null;
			}
		}

		return op;
	}

	public Subscribe subscribe(String sku, PurchasingService.PurchaseResponse purchaseResponse) {
		Subscribe op = null;
		if (getCurrentStateChangingOperation() == null) {
			op = _operationFactory.createSubscribe(LibraryModel.this, sku, purchaseResponse);
			try {
				// Unlike update, signIn and _signOut, this still returns the operation after a
				// DoubleStartException.
				op.start(_executor);
			} catch (Operation.DoubleStartException e) {
				DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			}
		}

		return op;
	}

	public synchronized boolean validateKey (ModificationKey key) {
		// Reference equality: only the exact current instance passes, and null never does, because
		// _modificationKey is always assigned a new object.
		return key == _modificationKey;
	}

	public synchronized Operation<?> getCurrentStateChangingOperation() {
		return _currentStateChangingOperation;
	}

	@Override
	public synchronized void registerOperation(Operation<?> operation) {
        List<PropertyChange<LibraryModel>> changes = null;
		// Operations that are not state-changing are only tracked in _currentOperations and
		// receive no key.
		if ( operation.isStateChanging() ) {
			if ( _currentStateChangingOperation != null ) {
				throw new IllegalArgumentException("Cannot add a StateChanging Operation when one already exists");
			}
			_currentStateChangingOperation = operation;
			// Only the state-changing operation gets the key, so it alone passes validateKey until
			// operationComplete replaces the key.
			_currentStateChangingOperation.provideKey(_modificationKey);
            changes = PropertyChange.createList(this, "currentStateChangingOperation", null, _currentStateChangingOperation);
		}
		_currentOperations.put(operation.getId(), operation);
        // The change is dispatched after the map update, so listeners already see the operation in
        // _currentOperations.
        if (changes != null) {
            _changedSignal.dispatch(changes);
        }
    }

	@Override
	public synchronized void operationComplete(Operation<?> operation) {
		_currentOperations.remove(operation.getId());

		// Completing an operation that is not state-changing only removes it from the map and
		// dispatches nothing.
		if ( _currentStateChangingOperation == operation ) {
			_currentStateChangingOperation = null;
			// A fresh key invalidates the one handed to the finished operation
			_modificationKey = new ModificationKey();
            List<PropertyChange<LibraryModel>> changes = PropertyChange.createList(this, "currentStateChangingOperation", operation, null);
            _changedSignal.dispatch(changes);
		}
	}

	public synchronized String getServerLastModifiedDate() {
		return _serverLastModifiedDate;
	}

	public void setServerLastModifiedDate(ModificationKey modificationKey, String date) {
		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have the modificationKey in order to modify this item");
		}

        synchronized (LibraryModel.this) {
            _serverLastModifiedDate = date;
        }
    }

    public boolean isSignedIn() {
        return _authenticationProvider.isAuthenticated();
    }

    /**
     * Loads subscriptions on first use, since _activeSubscription is computed as part of that
     * load.
     */
    public boolean isCurrentlySubscribed() {
        if (!_haveLoadedSubscriptions.get()) {
            _getSubscriptions();
        }
        return _activeSubscription != null;
    }

    private void refreshIsCurrentlySubscribed() {
        SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions =  _getSubscriptions();

        boolean propertyChanged = false;
        boolean isCurrentlySubscribed = false;
        synchronized (LibraryModel.this) {
            Collection<Subscription> values = subscriptions.values();
            // The first subscription without an end date is the active one
            for (Subscription sub: values) {
                // Iteration order decides which subscription is active when several have no end
                // date.
                if (sub.getEndDate() == null) {
                    isCurrentlySubscribed = true;
                    if (_activeSubscription != sub) {
                        propertyChanged = true;
                        if (_activeSubscription != null) {
                            _activeSubscription.getChangedSignal().remove(_subscriptionChangedHandler);
                        }
                        _activeSubscription = sub;
                        _activeSubscription.getChangedSignal().add(_subscriptionChangedHandler);
                    }
                    break;
                }
            }

            // When no subscription is open but one was active before, the active subscription is
            // cleared and reported as a change from true to false.
            if (!isCurrentlySubscribed && _activeSubscription != null) {
                isCurrentlySubscribed = false;
                _activeSubscription = null;
                propertyChanged = true;
            }
        }

        if (propertyChanged) {
            // Dispatched outside the monitor; the old value is the negation of the new, so
            // switching from one open subscription to another still reports false to true.
            List<PropertyChange<LibraryModel>> changes =PropertyChange.createList(this, "isCurrentlySubscribed", !isCurrentlySubscribed, isCurrentlySubscribed);
            _changedSignal.dispatch(changes);
        }
    }

    public void persist() {
        try {
            // Subscriptions are persisted before folios; an SQLException from any persist call
            // ends the whole pass, so the items after it are not written.
            SignalingHashMap<Subscription.SubscriptionHashKey, Subscription> subscriptions = _getSubscriptions();
            Collection<Subscription> subscriptionList = subscriptions.values();
            for (Subscription subscription: subscriptionList) {
                subscription.persist();
            }

            SignalingHashMap<String, Folio> folios = _getFolios();
            Collection<Folio> folioList = folios.values();
            for (Folio folio: folioList) {
                folio.persist();
            }
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist LibraryModel state to database");
        }
    }
}
