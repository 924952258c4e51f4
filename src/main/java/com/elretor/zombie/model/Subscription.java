/*
 * Models a bought subscription and its database row. An instance comes either from the database
 * through the no-argument constructor, marked as persisted, or from a subscription receipt, marked
 * as unpersisted. postConstruct must run after injection; it caches the object, builds its hash
 * key and creates the changed signal that updateWith dispatches on. Only the end date can change
 * after creation, and persist writes the row only while the persisted flag is false.
 */
package com.elretor.zombie.model;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.elretor.zombie.debug.log.DpsLog;
import com.elretor.zombie.debug.log.DpsLogCategory;
import com.elretor.zombie.library.model.LibraryModel;
import com.elretor.zombie.persistence.ModelObjectCache;
import com.elretor.zombie.persistence.Persistable;
import com.elretor.zombie.persistence.PersistenceManager;
import com.elretor.zombie.persistence.PostConstruct;
import com.elretor.zombie.purchasing.Product;
import com.elretor.zombie.purchasing.Receipt;
import com.elretor.zombie.signal.Signal;
import com.elretor.zombie.signal.SignalFactory;
import com.elretor.zombie.utils.ModificationKey;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

/**
 * Subscriptions model a bought Subscription for a period of time.
 */
@DatabaseTable
public class Subscription
		implements Persistable, PostConstruct {

	//
	// SERVICES
	//

	@Inject
	static PersistenceManager _persistenceManager;

	static Dao<Subscription, Integer> _dao = null;

	/**
	 * Uses an Integer key because the id column is generated.
	 */
	public static Dao<Subscription, Integer> getDao() throws SQLException {
		if (_dao == null) {
			_dao = _persistenceManager.createDao(Subscription.class,
					Integer.class);
		}

		return _dao;
	}

	//
	// FIELDS
	//
	@DatabaseField(generatedId = true)
	private int _id = -1;

	private SignalFactory.SignalImpl<List<PropertyChange<Subscription>>> _changedSignal;

	/**
	 * False while the object holds changes that are not yet written. persist sets it back to true,
	 * and each change clears it again.
	 */
	protected AtomicBoolean _persisted = new AtomicBoolean(false);
	/**
	 * Makes writes and deletes of this row from different threads run one at a time.
	 */
	private final Object _persistenceLock = new Object();
	private boolean _hasPostConstructed;
    /**
     * Built once in postConstruct from the product id and start date, which updateWith never lets
     * change, so it stays valid as a map key when the end date changes.
     */
    private SubscriptionHashKey _hashKey;

	/**
	 * Product id and start date form the unique combination that identifies a subscription row.
	 */
	@DatabaseField(columnName = "productId",
            uniqueCombo = true)
	protected String _productId;

	@DatabaseField(columnName = "startDate",
            uniqueCombo = true)
	protected Date _startDate;

	@DatabaseField(columnName = "endDate")
	protected Date _endDate;

	@Inject
	SignalFactory _signalFactory;

	@Inject
	LibraryModel _libraryModel;

	//
	// CONSTRUCTORS
	//
	Subscription() {
		_persisted.set(true);
	}

	Subscription(Receipt receipt) {
		// Only subscription receipts are accepted; receipts of any other product type throw.
		if (receipt.type != Product.Type.SUBSCRIPTION) {
			throw new IllegalArgumentException("Subscription receipt needed.");
		}

		_productId = receipt.productId;
		_startDate = receipt.subscriptionStartDate;
		_endDate = receipt.subscriptionEndDate;

		_persisted.set(false);
	}

	//
	// PostConstruct IMPLEMENTATION
	//

	@Override
	public void postConstruct() {
		_hasPostConstructed = true;
		// An id of -1 means the row has no generated id yet, so there is no key for a cache entry.
		if (_id != -1) {
			try {
				((ModelObjectCache) getDao().getObjectCache()).silentPut(Subscription.class,
						_id,
						this);
			} catch (SQLException e) {
				DpsLog.e(DpsLogCategory.DATABASE,
						e,
						"The was a problem adding a Subscription to the database cache");
			}
		}

        _hashKey = new SubscriptionHashKey(_productId, _startDate);

		// create signals
		_changedSignal = _signalFactory.createSignal();
	}

	@Override
	public boolean shouldPostConstruct() {
		// True until the first postConstruct, so the setup there runs once per object.
		return !_hasPostConstructed;
	}

	public boolean updateWith(ModificationKey modificationKey,
                              Receipt receipt) {

		boolean requiresPersisting = false;

		if (!validateKey(modificationKey)) {
			throw new IllegalArgumentException("You must have a valid modificationKey in order to modify this item");
		}

		List<PropertyChange<Subscription>> propertyChanges = new ArrayList<PropertyChange<Subscription>>();

		// Product id and start date identify the subscription, so a receipt for a different one
		// throws instead of overwriting it.
		if (!receipt.productId.equals(_productId) ||
				!receipt.subscriptionStartDate.equals(_startDate)) {
			throw new IllegalArgumentException("A subscription's productId " +
					"and startDate cannot change!");
		}

		// endDate:
		if (receipt.subscriptionEndDate != null &&
				!receipt.subscriptionEndDate.equals(_endDate)) {

			// Example: a stored end date A and a receipt end date B record a change from A to B. A
			// null end date, or one equal to A, changes nothing.
			propertyChanges.add(new PropertyChange<Subscription>(this,
					"endDate",
					_endDate,
					receipt.subscriptionEndDate));

			_endDate = receipt.subscriptionEndDate;
			_persisted.set(false);
			requiresPersisting = true;
		}

		if (propertyChanges.size() > 0) {
			// Needs postConstruct to have created the signal.
			_changedSignal.dispatch(propertyChanges);
		}

		// True exactly when the end date changed.
		return requiresPersisting;
	}

	//
	// ACCESSORS
	//

	public Date getEndDate() {
		return _endDate;
	}

    public SubscriptionHashKey getHashKey() {
        return _hashKey;
    }

	public Signal<List<PropertyChange<Subscription>>> getChangedSignal() {
		return _changedSignal;
	}

	//
	// OBJECT METHODS
	//

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(this)
				.add("productId", _productId)
				.add("startDate", _startDate)
				.add("endDate", _endDate)
				.toString();
	}

	@Override
	public int hashCode() {
		// Equality and hash include the end date, unlike SubscriptionHashKey, so two records of
		// one subscription with different end dates are unequal.
		return Objects.hashCode(_productId,
				_startDate,
				_endDate);
	}

	@Override
	public boolean equals(Object object) {
		boolean isEqual = false;
		if (object instanceof Subscription) {
			Subscription otherSubscription = (Subscription)object;
			if (Objects.equal(_productId, otherSubscription._productId) &&
					Objects.equal(_startDate, otherSubscription._startDate) &&
					Objects.equal(_endDate, otherSubscription._endDate)) {

				isEqual = true;
			}
		}
		return isEqual;
	}

	public void persist() throws SQLException {
		// getAndSet lets only the first call after construction or a change write the row.
		if (!_persisted.getAndSet(true)) {
			synchronized (_persistenceLock) {
				// createOrUpdate inserts a new row or updates the row with this id.
				Subscription.getDao().createOrUpdate(this);
			}
		}
	}

	public void unpersist() throws SQLException {
		synchronized (_persistenceLock) {
			// Deletes the row whatever the persisted flag says and leaves the flag unchanged.
			Subscription.getDao().delete(this);
		}
	}

    public boolean validateKey(ModificationKey modificationKey){
		// The right to modify a subscription is decided by the library model.
		return _libraryModel.validateKey(modificationKey);
	}

    /**
     * Identifies a subscription without its end date, for lookups that must still match after the
     * end date changes.
     */
    public static class SubscriptionHashKey {

        protected final String _productId;
        protected final Date _startDate;

        public SubscriptionHashKey(String productId, Date startDate) {
            _productId = productId;
            _startDate = startDate;
        }

        //
        // OBJECT METHODS
        //

        @Override
        public int hashCode() {
            // Null product ids or start dates are allowed in both the hash and the equality check.
            return Objects.hashCode(_productId,
                    _startDate);
        }

        @Override
        public boolean equals(Object object) {
            boolean isEqual = false;
            if (object instanceof SubscriptionHashKey) {
                SubscriptionHashKey otherSubscriptionHashKey = (SubscriptionHashKey)object;
                if (Objects.equal(_productId, otherSubscriptionHashKey._productId) &&
                        Objects.equal(_startDate, otherSubscriptionHashKey._startDate)) {

                    isEqual = true;
                }
            }
            return isEqual;
        }
    }
}
