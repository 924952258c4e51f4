/*
 * ORMLite SQLite helper for the app database at version 7, with table config read from a raw
 * resource. The constructor permits only one live instance through a static counter and registers
 * two custom data persisters. onCreate does nothing and onUpgrade hands each version change to the
 * injected UpgradeHelper, so table creation also goes through that path.
 */
package com.elretor.zombie.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.elretor.zombie.R;
import com.elretor.zombie.persistence.datatypes.FolioPartType;
import com.elretor.zombie.persistence.datatypes.OperationType;
import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Provides {@link OrmLiteSqliteOpenHelper} to Dagger, only as a singleton.
 * <p/>
 * Database upgrades are delegated to {@link UpgradeHelper}.
 */
@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {

	@Inject
	public ApplicationOpenHelper(final Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);
		// incrementAndGet returns the new count. The first instance sees 1; a second sees 2,
		// undoes its increment and throws, leaving the counter at 1.
		final int oldVal = _instanceCount.incrementAndGet();
		if (oldVal != 1) {
			_instanceCount.decrementAndGet();
			throw new IllegalStateException(
					"Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
		}

		// Registers the persisters so ORMLite can map fields of these two datatypes to columns.
		DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
		DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
	}

	@Override
	public void onCreate(final SQLiteDatabase database, final ConnectionSource connectionSource) {
		// We don't do anything here. Use UpgradeHelper
	}

	@Override
	public void onUpgrade(final SQLiteDatabase database, final ConnectionSource connectionSource,
	                      final int oldVersion, final int newVersion) {
		// _upgradeHelper is injected after the constructor returns, so this works only if
		// injection has run before the database is first opened.
		_upgradeHelper.upgradeDatabase(database, oldVersion, newVersion);
	}

	@Inject
	UpgradeHelper _upgradeHelper;

	private static final String DATABASE_NAME = "com.elretor.zombie.db";

	/**
	 * Raising this number makes the next open call onUpgrade with the stored and new versions.
	 */
	private static final int DATABASE_VERSION = 7;

	/**
	 * Nothing decrements this after a successful construction, so it stays at 1 for the life of
	 * the process.
	 */
	private static final AtomicInteger _instanceCount = new AtomicInteger(0);
}
