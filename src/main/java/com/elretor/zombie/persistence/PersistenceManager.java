package com.elretor.zombie.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Creates {@link Dao}s backed by the application database and the shared model object cache.
 */
@Singleton
public class PersistenceManager {

	@Inject
	public PersistenceManager() {

	}

	/**
	 * Creates a {@link Dao}, creates its corresponding table if it doesn't exist and attaches the
	 * shared {@link ModelObjectCache} to it.
	 */
	public <T, ID> Dao<T, ID> createDao(final Class<T> clazz, final Class<ID> clazzID) throws SQLException {

		final ConnectionSource connectionSource = _helper.getConnectionSource();

		// Repeat calls leave an existing table as it is.
		TableUtils.createTableIfNotExists(connectionSource, clazz);

		@SuppressWarnings("unchecked") final Dao<T, ID> dao = DaoManager.createDao(connectionSource, clazz);
		// All DAOs share one cache, so a given class and id resolve to one object across DAOs.
		dao.setObjectCache(_modelObjectCache);
		return dao;
	}

	/**
	 * Shorthand for models keyed by String.
	 */
	public <T> Dao<T, String> createDao(final Class<T> clazz) throws SQLException {
		return createDao(clazz, String.class);
	}

	@Inject
	ApplicationOpenHelper _helper;

	@Inject
	ModelObjectCache _modelObjectCache;
}
